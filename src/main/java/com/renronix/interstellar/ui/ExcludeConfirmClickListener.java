/*
 * Confirm button of the app-exclusion dialog: it saves the checked packages as EXCLUDE_PKGS,
 * restarts the VPN if it is running so the tunnel builder applies them, closes the dialog and
 * shows a toast.
 */
package com.renronix.interstellar.ui;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;

/** 确定：保存勾选的应用到 EXCLUDE_PKGS */
public class ExcludeConfirmClickListener implements View.OnClickListener {
    final AppExcludeSwitchListener controller;
    final FilterAdapter adapter;
    final ArrayList<Integer> uids;
    final Dialog dialog;

    public ExcludeConfirmClickListener(AppExcludeSwitchListener controller, FilterAdapter adapter, ArrayList<Integer> uids, Dialog dialog) {
        this.controller = controller;
        this.adapter = adapter;
        this.uids = uids;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // With nothing checked this saves an empty string, which clears all exclusions.
        controller.prefs.edit().putString("EXCLUDE_PKGS", adapter.checkedPackages()).apply();
        VpnApply.restartVpnIfRunning(controller.activity);
        dialog.dismiss();
        FloatTip.show(controller.activity, "已保存排除应用");
    }
}
