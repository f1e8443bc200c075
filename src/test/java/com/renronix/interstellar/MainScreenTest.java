/*
 * Robolectric tests cover the main screen's toggle, menu and notification, the overlay service,
 * VhostsService start and stop, VpnApply and the detail counts. TunnelShadow replaces two
 * VpnService.Builder methods: it records excluded packages, and it returns a temp-file descriptor,
 * or null when up is false. setUp resets the static flags and lists the tests share. Tests that
 * change stored preferences put them back at the end.
 */
package com.renronix.interstellar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ArremetMax.s7ek7ofh.R;
import com.github.xfalcon.vhosts.vservice.VhostsService;
import com.renronix.interstellar.prefs.HostPrefs;
import com.renronix.interstellar.ui.AboutActivity;
import com.renronix.interstellar.ui.ActivityLogActivity;
import com.renronix.interstellar.ui.DetailActivity;
import com.renronix.interstellar.ui.LogStore;
import com.renronix.interstellar.ui.RulesActivity;
import com.renronix.interstellar.ui.SettingActivity;
import com.renronix.interstellar.ui.VpnApply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.xbill.DNS.Type;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.vpn.dns.DnsFilter;
import app.vpn.dns.Packets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.TunnelShadow.class)
public class MainScreenTest {
    /** Stands in for the tunnel device, which the JVM host lacks. */
    @Implements(VpnService.Builder.class)
    public static class TunnelShadow {
        /**
         * Packages the builder was asked to leave out of the tunnel, in call order.
         */
        static List<String> leftOut = new ArrayList<>();
        static boolean up = true;
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String pkg) throws PackageManager.NameNotFoundException {
            // Names starting with "missing" act as packages that are not installed.
            if (pkg.startsWith("missing")) throw new PackageManager.NameNotFoundException(pkg);
            leftOut.add(pkg);
            // Returning the real builder keeps the builder's call chain working.
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // A read-write descriptor on an empty temp file is enough for the service to count the
            // tunnel as up.
            return up ? ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE) : null;
        }
    }

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // running is static and is set by other tests and by the service, so each test starts it
        // at false.
        VhostsService.running = false;
        TunnelShadow.leftOut.clear();
        TunnelShadow.up = true;
    }

    @Test
    public void startShowsScreenOverlayAndNotification() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButton)).isChecked());
        // onCreate opens the overlay permission screen first and starts WatermarkService; the
        // notification shows the service-off text while the toggle is off.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(WatermarkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("服务未开启", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void overlayFollowsService() {
        WatermarkService service = Robolectric.buildService(WatermarkService.class).create().get();
        // The label is read only after the main looper has idled one second, so the looper's
        // pending work has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(service.label.getText().toString().contains("未开启"));
        VhostsService.running = true;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(service.label.getText().toString().contains("已开启"));
    }

    @Test
    public void refusedConsentTurnsToggleBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggleButton);
        // onCreate has already started WatermarkService, so the list is cleared to see whether the
        // toggle starts anything.
        shadowOf(app).clearStartedServices();
        toggle.performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("请授权VPN开启", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void toggleStartsAndStopsTunnel() throws Exception {
        File rules = File.createTempFile("rules", ".txt");
        try (FileWriter w = new FileWriter(rules)) {
            w.write("0.0.0.0 ads.example.com\n");
        }
        HostPrefs.setHostPath(app, rules.getPath());
        // The exclusions are one string split on ";"; missing.b will make TunnelShadow throw.
        app.getSharedPreferences("com.github.xfalcon.vhosts.VhostsActivity", 0).edit()
                .putString("EXCLUDE_PKGS", "com.example.a;missing.b").putBoolean("BLOCK_ALL", false).putBoolean("BLOCK_GOOGLE", true).apply();
        // A null prepare result means consent was already given, so the click starts the service
        // with no consent screen.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.toggleButton);
        int sessions = LogStore.sessLabels().length;
        shadowOf(app).clearStartedServices();

        toggle.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // The service is built from the intent the toggle sent, with flags 0 and start id 1.
        ServiceController<VhostsService> service = Robolectric.buildService(VhostsService.class, start).create().startCommand(0, 1);
        assertTrue(VhostsService.running);
        assertTrue(toggle.isChecked());
        // Only com.example.a is left out; the missing package does not stop the start.
        assertEquals(Arrays.asList("com.example.a"), TunnelShadow.leftOut);
        assertTrue(Packets.filter("ads.example.com", Type.A));
        assertEquals("0.0.0.0", HostManager.getInstance().resolveHost("ads.example.com"));
        assertTrue(VhostsService.blockGoogle && Packets.filter("www.google.com", Type.AAAA));
        // Each start adds one session label to LogStore.
        assertEquals(sessions + 1, LogStore.sessLabels().length);

        toggle.performClick();
        // The second click's intent goes to the same service and stops it.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(VhostsService.running);
        assertFalse(toggle.isChecked());
        // The stored path and the static flag outlive the test, so both are put back.
        HostPrefs.setHostPath(app, null);
        VhostsService.blockGoogle = false;
    }

    @Test
    public void noTunnelLeavesServiceOff() {
        TunnelShadow.up = false;
        // With no tunnel descriptor the start fails and running stays false.
        Robolectric.buildService(VhostsService.class).create().startCommand(0, 1);
        assertFalse(VhostsService.running);
    }

    @Test
    public void restartOnlyWhenRunning() {
        VpnApply.restartVpnIfRunning(app);
        assertNull(shadowOf(app).getNextStartedService());
        VhostsService.running = true;
        VpnApply.restartVpnIfRunning(app);
        // A running VPN gets two service intents in order: one with action "stop", then one with
        // no action that starts it again.
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discards the overlay permission screen that onCreate started, so the next check sees the
        // menu's target.
        shadowOf(activity).getNextStartedActivity();
        int[] items = {R.id.dm_rules, R.id.dm_detail, R.id.dm_proxy, R.id.dm_about, R.id.dm_settings};
        Class<?>[] screens = {RulesActivity.class, DetailActivity.class, ActivityLogActivity.class, AboutActivity.class, SettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(R.id.btn_menu).performClick();
            // Each item is clicked in a freshly opened menu dialog; items and screens pair by
            // index, so dm_proxy opens ActivityLogActivity.
            ShadowDialog.getLatestDialog().findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void detailShowsFilterCounts() throws Exception {
        // The counters are static, so they are zeroed to get exact values.
        HostManager.blocked = 0;
        HostManager.passed = 0;
        HostManager.neither = 0;
        DnsFilter.loadRules(new java.io.ByteArrayInputStream("ads.example.com\n".getBytes()));
        Packets.filter("www.ads.example.com", Type.A);
        // This name matches no rule, so it counts as unmatched, not passed.
        Packets.filter("www.example.org", Type.A);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        String text = ((TextView) detail.findViewById(R.id.tv_detail)).getText().toString();
        assertTrue(text, text.contains("拦截: 1\n放行: 0\n未匹配: 1\n已加载规则: 1"));
    }
}
