package com.renronix.interstellar.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Path of the rules file the user chose; null means the bundled rules.
 */
public class HostPrefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.github.xfalcon.vhosts.VhostsActivity", Context.MODE_PRIVATE);
    }

    public static String getHostPath(Context context) {
        return prefs(context).getString("HOST_PATH", null);
    }

    public static void setHostPath(Context context, String path) {
        prefs(context).edit().putString("HOST_PATH", path).apply();
    }
}
