/*
 * Row handler for the session chooser. The picked index is stored in LogExport.sel before the
 * save-as picker is launched through actexport.startPick.
 */
package com.renronix.interstellar.ui;

import android.content.DialogInterface;

/** 选好后再弹系统另存为选路径 */
class SessionChoiceListener implements DialogInterface.OnClickListener {

    SessionChoiceListener(actexport outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LogExport.sel = which;
        actexport.startPick(outer.activity);
    }
    final actexport outer;
}
