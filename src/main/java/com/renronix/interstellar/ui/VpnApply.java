package com.renronix.interstellar.ui;

import android.content.Context;

import com.github.xfalcon.vhosts.vservice.VhostsService;

public class VpnApply {
    /** Stops and starts a running VPN so that new settings take effect. */
    public static void restartVpnIfRunning(Context context) {
        if (!VhostsService.running) return;
        VhostsService.stop(context);
        VhostsService.start(context, 1);
    }
}
