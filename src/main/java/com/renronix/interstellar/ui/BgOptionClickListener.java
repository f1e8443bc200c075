/*
 * Click handler for one option in a background dialog. It first dismisses the dialog when one was
 * given, then passes its fixed selection to SettingActivity: applyBgSel when mode is 0, and
 * resetBgSel for any other mode.
 */
package com.renronix.interstellar.ui;

import android.app.Dialog;
import android.view.View;

class BgOptionClickListener implements View.OnClickListener {

    BgOptionClickListener(SettingActivity activity, int mode, int selection, Dialog dialog) {
        this.activity = activity;
        this.mode = mode;
        this.selection = selection;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (mode != 0) {
            activity.resetBgSel(selection);
        } else {
            activity.applyBgSel(selection);
        }
    }
    final SettingActivity activity;
    private final int mode;
    private final int selection;
    private final Dialog dialog;
}
