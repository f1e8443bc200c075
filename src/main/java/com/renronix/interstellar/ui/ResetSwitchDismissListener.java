/*
 * Cancel button of the app picker, which unchecks the exclusion switch and closes the dialog.
 */
package com.renronix.interstellar.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;

public class ResetSwitchDismissListener implements View.OnClickListener {
    public final AppExcludeSwitchListener controller;
    public final Dialog dialog;


    public ResetSwitchDismissListener(AppExcludeSwitchListener controller, Dialog dialog) {
        this.controller = controller;
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {
        // 复原开关状态
        Switch switchView = this.controller.switchView;
        // The listener is removed while unchecking, so the controller's off branch does not run
        // and the saved EXCLUDE_PKGS list survives. It is attached again afterwards so later
        // toggles still work.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(false);
        switchView.setOnCheckedChangeListener(this.controller);
        // 关闭弹窗
        this.dialog.dismiss();
    }
}
