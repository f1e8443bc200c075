/*
 * Switch handler that saves the auto_roll flag in the activity_ui preference file on every toggle.
 * It changes no view or other state itself.
 */
package com.renronix.interstellar.ui;

import android.content.Context;
import android.widget.CompoundButton;

/** auto_roll 开关 */
class actroll implements CompoundButton.OnCheckedChangeListener {

    actroll(ActivityLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton b, boolean on) {
        activity.getSharedPreferences("activity_ui", Context.MODE_PRIVATE).edit().putBoolean("auto_roll", on).apply();
    }
    final ActivityLogActivity activity;
}
