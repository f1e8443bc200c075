/*
 * Click handler that opens SettingActivity's settings-target dialog on each tap. It holds no other
 * state.
 */
package com.renronix.interstellar.ui;

import android.view.View;

class SettingActionClickListener implements View.OnClickListener {

    SettingActionClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showSettingsTargetDialog();
    }
    final SettingActivity activity;
}
