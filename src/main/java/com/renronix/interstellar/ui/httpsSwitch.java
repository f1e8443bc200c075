package com.renronix.interstellar.ui;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.github.xfalcon.vhosts.vservice.VhostsService;

/** HTTPS解密 */
class httpsSwitch implements CompoundButton.OnCheckedChangeListener {

    httpsSwitch(SettingActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    /**
     * Same order as httpSwitch, using HTTPS_DECRYPT and VhostsService.httpsDecrypt. When turned on,
     * the tip reminds that the CA certificate must be installed.
     */
    @Override
    public void onCheckedChanged(CompoundButton v, boolean on) {
        prefs.edit().putBoolean("HTTPS_DECRYPT", on).apply();
        VhostsService.httpsDecrypt = on;
        String msg = on ? "HTTPS解密已开启,请确保已安装CA证书" : "HTTPS解密已关闭";
        VpnApply.restartVpnIfRunning(activity);
        FloatTip.show(activity, msg);
    }
    final SettingActivity activity;
    final SharedPreferences prefs;
}
