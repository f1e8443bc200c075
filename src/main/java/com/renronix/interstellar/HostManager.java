/*
 * Loads host-to-address rules into an in-memory map and exposes static counters shared across the
 * app. openRules picks the rule source: a file at the stored path if one exists, otherwise a
 * bundled asset wrapped by KeyedInputStream. loadRules reads that stream line by line and fills
 * the map, which resolveHost then queries. getRuleCount reports rule totals from DnsFilter's
 * collections.
 */
package com.renronix.interstellar;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.logger.util.AppLogger;
import com.renronix.interstellar.prefs.HostPrefs;
import com.renronix.interstellar.codec.KeyedInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class HostManager {

    public static boolean mon = false;
    public static int passed    = 0;
    public static int blocked   = 0;
    public static int neither   = 0;

    /**
     * Adds the sizes of three DnsFilter rule collections; any exception while reading them, such
     * as a collection not yet created, yields 0.
     */
    public static int getRuleCount() {
        try {
            int d  = app.vpn.dns.DnsFilter.domainRulesA .size();
            int ip = app.vpn.dns.DnsFilter.ipPortRules   .size();
            int a  = app.vpn.dns.DnsFilter.allowDomains  .size();
            return d + ip + a;
        } catch (Exception e) { return 0; }
    }

    private HashMap<String, String> hostMap = new HashMap<String, String>();

    public static int loaded = 0;

    HostManager() {
    }

    public static HostManager getInstance() {
        return HostManagerHolder.INSTANCE;
    }

    /**
     * Returns null for a host that no loaded rule names.
     */
    public String resolveHost(String str) {
        return this.hostMap.get(str);
    }

    /**
     * The file at the stored host path when it exists, else the assets rule file. DnsFilter reads
     * the same stream, so both load the same rules.
     */
    public static InputStream openRules(Context context) throws IOException {
        String hostPath = HostPrefs.getHostPath(context);
        if (!TextUtils.isEmpty(hostPath) && new File(hostPath).exists()) {
            AppLogger.log("_HostManager", "[method: loadFile ] path " + hostPath);
            return new FileInputStream(new File(hostPath));
        }
        // 从 assets 读取
        return KeyedInputStream.wrap(context.getAssets().open("rules/Arremes.txt"));
    }

    /**
     * Resets the loaded counter but keeps existing map entries, so a second call adds to earlier
     * rules. A repeated host overwrites its address but still counts again in loaded.
     */
    public void loadRules(Context context) {
        loaded = 0;

        InputStream inputStream = null;
        try {
            inputStream = openRules(context);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                readLine = readLine.trim();
                if (!TextUtils.isEmpty(readLine)) {
                    String[] split = readLine.split("\\s+");
                    if (split.length == 2 && !split[0].startsWith("#")) {
                        hostMap.put(split[1].trim(), split[0].trim());
                        loaded++;
                        Log.i("_HostManager", "loadFile: " + split[1] + " " + split[0]);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("_HostManager", "loadFile: ", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        Log.i("_HostManager", "loadFile: size " + hostMap.size());
    }
}
