/*
 * Click handler for one row of the main menu dialog: it closes the dialog, then opens the screen
 * that matches its row index.
 */
package com.renronix.interstellar;

import android.app.Dialog;
import android.content.Intent;

import com.renronix.interstellar.ui.AboutActivity;
import com.renronix.interstellar.ui.ActivityLogActivity;
import com.renronix.interstellar.ui.DetailActivity;
import com.renronix.interstellar.ui.RulesActivity;
import com.renronix.interstellar.ui.SettingActivity;

class DialogItemListener implements android.view.View.OnClickListener {
    final MainActivity activity;
    private final int index;
    private final Dialog dialog;

    DialogItemListener(MainActivity activity, int index, Dialog dialog) {
        this.activity = activity;
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public void onClick(android.view.View view) {
        // The dialog is closed before the new screen starts so it does not stay open behind it
        // when the user returns.
        if (dialog != null) dialog.dismiss();
        // The index is the row's position in the id array built in menuDialog, so 0 is rules, 1
        // detail, 2 activity log, 3 about and 4 settings; any other index only closes the dialog.
        switch (index) {
            case 0: activity.startActivity(new Intent(activity.getApplicationContext(), RulesActivity.class)); break;
            case 1: activity.startActivity(new Intent(activity.getApplicationContext(), DetailActivity.class)); break;
            case 2: activity.startActivity(new Intent(activity.getApplicationContext(), ActivityLogActivity.class)); break;
            case 3: activity.startActivity(new Intent(activity.getApplicationContext(), AboutActivity.class)); break;
            case 4: activity.startActivity(new Intent(activity.getApplicationContext(), SettingActivity.class)); break;
        }
    }
}
