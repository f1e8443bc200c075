/*
 * List-dialog counterpart of BgOptionClickListener. The tapped row index goes to applyBgSel when
 * mode is 0, or to resetBgSel otherwise, and the dialog is dismissed after that call returns.
 */
package com.renronix.interstellar.ui;

import android.content.DialogInterface;

/** applyBgSel/resetBgSel 弹框选择 */
class BgSelectionListener implements DialogInterface.OnClickListener {

    BgSelectionListener(SettingActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mode != 0) {
            activity.resetBgSel(which);
        } else {
            activity.applyBgSel(which);
        }
        dialog.dismiss();
    }
    final SettingActivity activity;
    private final int mode;
}
