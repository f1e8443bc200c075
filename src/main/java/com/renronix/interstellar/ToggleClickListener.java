/*
 * Toggle click handler that starts the VPN when the service is not running and stops it otherwise.
 */
package com.renronix.interstellar;

import com.renronix.interstellar.ui.Fx;

class ToggleClickListener implements android.view.View.OnClickListener {
    final MainActivity activity;

    ToggleClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        Fx.pulse(view);
        // The choice follows the service's running flag, not the toggle's checked state.
        boolean running = activity.isVpnRunning();
        if (!running) {
            activity.startVpn();
        } else {
            activity.stopVpn();
        }
    }
}
