/*
 * Export button for the activity log, leading to a system save-as document picker. With no records
 * it only shows a tip. When session labels exist it first asks which session to export, through
 * SessionChoiceListener. Otherwise it exports selection 0 directly.
 */
package com.renronix.interstellar.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

/** 导出使用记录按钮 */
class actexport implements View.OnClickListener {

    actexport(ActivityLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            if (LogStore.list().length == 0) {
                FloatTip.show(activity, "暂无记录");
                return;
            }
            String[] labels = LogStore.sessLabels();
            if (labels != null && labels.length > 0) {
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setTitle("导出哪一次使用记录");
                b.setItems(labels, new SessionChoiceListener(this));
                b.show();
                return;
            }
        } catch (Exception e) {
            // Any exception while reading the log store ends the click silently, with neither a
            // tip nor the picker.
            return;
        }
        LogExport.sel = 0;
        startPick(activity);
    }

    /**
     * Also called by SessionChoiceListener. The created document comes back to the activity's
     * onActivityResult with request code 18945, and a device without a document handler gets a tip
     * instead.
     */
    static void startPick(ActivityLogActivity a) {
        try {
            Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TITLE, "Arremes_activity_log.txt");
            it.addCategory(Intent.CATEGORY_OPENABLE);
            a.startActivityForResult(it, 18945);
        } catch (ActivityNotFoundException e) {
            FloatTip.show(a, "未找到文件管理器");
        }
    }
    final ActivityLogActivity activity;
}
