/*
 * Click handler that only dismisses the dialog it was built with, so the dialog passed in must be
 * non-null.
 */
package com.renronix.interstellar.ui;

import android.app.Dialog;
import android.view.View;

public class DismissDialogListener implements View.OnClickListener {
    public final Dialog dialog;


    public DismissDialogListener(Dialog dialog) {
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
