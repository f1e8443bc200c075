/*
 * Reset button that turns off both block-all and block-Google. Both preference keys are cleared in
 * one edit, the matching static flags on VhostsService are cleared, and only then is the VPN
 * restarted if running and a tip shown.
 */
package com.renronix.interstellar.ui;

import android.content.SharedPreferences;
import android.view.View;

import com.github.xfalcon.vhosts.vservice.VhostsService;

class ResetBlockClickListener implements View.OnClickListener {


    ResetBlockClickListener(SettingActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View v) {
        prefs.edit().putBoolean("BLOCK_ALL", false).putBoolean("BLOCK_GOOGLE", false).apply();
        VhostsService.blockAll = false;
        VhostsService.blockGoogle = false;
        VpnApply.restartVpnIfRunning(activity);
        FloatTip.show(activity, "已重置并生效");
    }
    public final SettingActivity activity;
    final SharedPreferences prefs;
}
