/*
 * Android VPN service. It reads the saved settings into static flags, loads the blocking rules,
 * establishes a tunnel that routes all IPv4 traffic to the app, and runs a TunnelEngine on it.
 * onStartCommand opens the tunnel once. Stop intents, onRevoke and onDestroy tear it down through
 * shutdown, which posts a VpnStateEvent and refreshes the notification, as open does.
 */
package com.github.xfalcon.vhosts.vservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.renronix.interstellar.HostManager;
import com.renronix.interstellar.MainActivity;
import com.renronix.interstellar.VpnStateEvent;
import com.renronix.interstellar.log.LLog;
import com.renronix.interstellar.log.LogPrefs;
import com.renronix.interstellar.ui.LogStore;

import org.greenrobot.eventbus.EventBus;

import app.vpn.dns.DnsFilter;
import app.vpn.dns.TunnelEngine;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * The VPN: builds the tunnel and hands it to TunnelEngine. running is true while the tunnel is
 * up; the other flags are the block and interception settings.
 */
public class VhostsService extends VpnService {
    /**
     * Volatile because other classes read these from their own threads, as TunnelEngine does with
     * blockAll.
     */
    public static volatile boolean running, blockAll, blockGoogle, httpIntercept, httpsDecrypt;
    static final String PREFS = "com.github.xfalcon.vhosts.VhostsActivity";
    /**
     * Written with a trailing dot, the form used as keys in DnsFilter's tables.
     */
    static final String[] GOOGLE = {"google.com.", "googleapis.com.", "gstatic.com."};

    private ParcelFileDescriptor tunnel;
    private TunnelEngine engine;

    /**
     * Repeated starts are harmless: onStartCommand opens a tunnel only when none exists.
     */
    public static void start(Context context, int mode) {
        context.startService(new Intent(context, VhostsService.class));
    }

    /**
     * Stop is sent as a start intent with the action "stop", which onStartCommand checks first.
     */
    public static void stop(Context context) {
        context.startService(new Intent(context, VhostsService.class).setAction("stop"));
    }

    /**
     * Reads the rules HostManager.openRules picks; when it has none, the tables are emptied.
     * Block Google adds its names to DnsFilter's block tables.
     */
    public static void loadRules(Context context) {
        InputStream in;
        try {
            in = HostManager.openRules(context);
        } catch (IOException e) {
            in = new ByteArrayInputStream(new byte[0]);
        }
        DnsFilter.loadRules(in);
        // The Google names are added after DnsFilter.loadRules, so a reload does not wipe them;
        // each is marked "drop" for both A and AAAA lookups.
        if (blockGoogle) {
            for (String name : GOOGLE) {
                DnsFilter.domainRulesA.put(name, "drop");
                DnsFilter.domainRulesAaaa.put(name, "drop");
            }
        }
        HostManager.getInstance().loadRules(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, is treated as a start.
        if (intent != null && "stop".equals(intent.getAction())) {
            shutdown();
            // A start sent right after this stop has a newer id and keeps the service.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The null check keeps a second start from building a second tunnel.
        if (tunnel == null) open();
        return START_STICKY;
    }

    private void open() {
        // The flags are read only here, so a changed setting takes effect when the tunnel is
        // opened again.
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        blockAll = sp.getBoolean("BLOCK_ALL", false);
        blockGoogle = sp.getBoolean("BLOCK_GOOGLE", false);
        httpIntercept = sp.getBoolean("HTTP_INTERCEPT", false);
        httpsDecrypt = sp.getBoolean("HTTPS_DECRYPT", false);
        LLog.setLevel(new LogPrefs(this).getLogLevel());
        loadRules(this);
        // Each opening begins a new activity-log session.
        LogStore.newSession();
        try {
            // A single /32 address for the interface, a default route that sends all IPv4 traffic
            // into the tunnel, and one DNS server so that lookups cross the tunnel too.
            Builder builder = new Builder()
                    .addAddress(InetAddress.getByName("10.1.10.1"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName("8.8.8.8"))
                    .setSession("DNS过滤");
            // EXCLUDE_PKGS is ";"-separated, and blank parts are skipped, so "a;;b" excludes a and
            // b; a package that is not installed is logged, not fatal.
            for (String pkg : sp.getString("EXCLUDE_PKGS", "").split(";")) {
                if (pkg.trim().isEmpty()) continue;
                try {
                    builder.addDisallowedApplication(pkg.trim());
                } catch (PackageManager.NameNotFoundException e) {
                    LLog.i("VhostsService", "not installed: " + pkg);
                }
            }
            // establish returns null when the app is not prepared as the VPN, and then no engine
            // starts.
            tunnel = builder.establish();
            if (tunnel != null) {
                // Both channels share the tunnel's file descriptor: the engine reads outgoing
                // packets and writes replies on the same interface.
                engine = new TunnelEngine(this, new FileInputStream(tunnel.getFileDescriptor()).getChannel(),
                        new FileOutputStream(tunnel.getFileDescriptor()).getChannel());
                engine.start();
            }
        } catch (Exception e) {
            Log.e("VhostsService", "tunnel failed", e);
            // Any failure tears down whatever was set up before it.
            shutdown();
        }
        // running reflects only whether a tunnel exists, so a failed open reports the service as
        // off.
        running = tunnel != null;
        EventBus.getDefault().post(new VpnStateEvent());
        showAppNotif(this);
        // A failed open also ends the service.
        if (!running) stopSelf();
    }

    private void shutdown() {
        // The engine stops before the descriptor closes, so its threads are told to end before
        // their channels go away.
        if (engine != null) engine.stop();
        engine = null;
        try {
            if (tunnel != null) tunnel.close();
        } catch (IOException ignored) {
        }
        tunnel = null;
        running = false;
        EventBus.getDefault().post(new VpnStateEvent());
        showAppNotif(this);
    }

    @Override
    public void onRevoke() {
        shutdown();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The check skips a second state event when the tunnel is already down.
        if (tunnel != null) shutdown();
        super.onDestroy();
    }

    /** The app's notification, saying whether the service runs; a tap opens the main screen. */
    public static void showAppNotif(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= 26) {
            // Android 8.0 (API 26) and above needs a notification channel; creating one that
            // already exists does nothing.
            nm.createNotificationChannel(new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
            nb = new Notification.Builder(context, "vpn");
        } else {
            nb = new Notification.Builder(context);
        }
        PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 1 makes each call replace the previous notification instead of adding one.
        nm.notify(1, nb.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(running ? "服务已开启" : "服务未开启")
                .setContentIntent(pi).build());
    }
}
