/*
 * Cancel button of the plan dialog, which unchecks the exclusion switch. If the controller is
 * still the switch's listener, that uncheck runs its off branch and clears EXCLUDE_PKGS.
 */
package com.renronix.interstellar.ui;

import android.content.DialogInterface;

public class CancelPlanListener implements DialogInterface.OnClickListener {
    public final AppExcludeSwitchListener controller;

    public CancelPlanListener(AppExcludeSwitchListener controller) {
        this.controller = controller;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
                controller.switchView.setChecked(false);

    }
}
