/*
 * Custom-plan button of the plan dialog. It opens the app picker through the controller and leaves
 * the switch on while the user chooses.
 */
package com.renronix.interstellar.ui;

import android.content.DialogInterface;

public class CustomPlanListener implements DialogInterface.OnClickListener {
    public final AppExcludeSwitchListener controller;

    public CustomPlanListener(AppExcludeSwitchListener controller) {
        this.controller = controller;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        controller.showExcludeAppDialog();

    }
}
