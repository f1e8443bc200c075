/*
 * Switch handler for the block-all setting. Each toggle stores the new state both in preferences
 * and in the shared static flag on VhostsService. It then restarts the VPN through VpnApply if the
 * VPN is running, and shows a confirmation tip.
 */
package com.renronix.interstellar.ui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.github.xfalcon.vhosts.vservice.VhostsService;

/** 全部屏蔽开关 */
class BlockAllSwitchListener implements CompoundButton.OnCheckedChangeListener {

    BlockAllSwitchListener(SettingActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    /**
     * Saves BLOCK_ALL and sets VhostsService.blockAll before the restart call.
     * ResetBlockClickListener clears the same pair.
     */
    @Override
    public void onCheckedChanged(CompoundButton v, boolean on) {
        prefs.edit().putBoolean("BLOCK_ALL", on).apply();
        VhostsService.blockAll = on;
        VpnApply.restartVpnIfRunning(activity);
        FloatTip.show(activity, "设置已保存,自动生效");
    }
    final SettingActivity activity;
    final SharedPreferences prefs;
}
