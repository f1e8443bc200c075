package com.renronix.interstellar.ui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.github.xfalcon.vhosts.vservice.VhostsService;

/** 屏蔽 Google 开关 */
class BlockGoogleSwitchListener implements CompoundButton.OnCheckedChangeListener {

    BlockGoogleSwitchListener(SettingActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    /**
     * Saves BLOCK_GOOGLE and sets VhostsService.blockGoogle before the restart call.
     * ResetBlockClickListener clears the same pair.
     */
    @Override
    public void onCheckedChanged(CompoundButton v, boolean on) {
        prefs.edit().putBoolean("BLOCK_GOOGLE", on).apply();
        VhostsService.blockGoogle = on;
        VpnApply.restartVpnIfRunning(activity);
        FloatTip.show(activity, "设置已保存,自动生效");
    }
    final SettingActivity activity;
    final SharedPreferences prefs;
}
