package com.renronix.interstellar.ui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.github.xfalcon.vhosts.vservice.VhostsService;

/** HTTP拦截 */
class httpSwitch implements CompoundButton.OnCheckedChangeListener {

    httpSwitch(SettingActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    /**
     * Saves HTTP_INTERCEPT and sets VhostsService.httpIntercept before the restart call, so the
     * restart runs after both are updated.
     */
    @Override
    public void onCheckedChanged(CompoundButton v, boolean on) {
        prefs.edit().putBoolean("HTTP_INTERCEPT", on).apply();
        VhostsService.httpIntercept = on;
        VpnApply.restartVpnIfRunning(activity);
        FloatTip.show(activity, "设置已保存,自动生效");
    }
    final SettingActivity activity;
    final SharedPreferences prefs;
}
