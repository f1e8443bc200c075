/*
 * Fills EXCLUDE_PKGS with the three built-in packages the first time run is called and sets
 * DEFINTC_SEEDED_V2, so later calls return at once. It then restarts the VPN if it is running, so
 * the tunnel picks up the list.
 */
package com.renronix.interstellar.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** 内置默认拦截应用方案 */
public class DefIntc {
    static final String[] PKGS = {"com.android.vending", "com.google.android.gms", "com.android.providers.downloads"};

    /** Seeds EXCLUDE_PKGS once, until DEFINTC_SEEDED_V2 is cleared. */
    public static void run(Context context) {
        SharedPreferences sp = context.getSharedPreferences("com.github.xfalcon.vhosts.VhostsActivity", Context.MODE_PRIVATE);
        if (sp.getBoolean("DEFINTC_SEEDED_V2", false)) return;
        // This replaces any list already saved instead of merging with it.
        sp.edit().putString("EXCLUDE_PKGS", TextUtils.join(";", PKGS)).putBoolean("DEFINTC_SEEDED_V2", true).apply();
        VpnApply.restartVpnIfRunning(context);
    }
}
