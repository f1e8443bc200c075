/*
 * Row click handler for the activity log that shows a details dialog for the tapped entry. The
 * dialog is built from the entry's 1-based position and from LogExport.detail of the adapter's
 * string item.
 */
package com.renronix.interstellar.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

/** 记录列表项点击，弹出详情 */
public class actitem implements AdapterView.OnItemClickListener {

    actitem(ActivityLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> v, View view, int pos, long id) {
        try {
            // The adapter item must be a String; position 0 is shown as 序号: 1. Any exception,
            // including a failed cast, shows a failure tip instead of a dialog.
            String item = (String) v.getAdapter().getItem(pos);
            if (item != null) {
                String msg = "序号: " + (pos + 1) + "\n\n" + LogExport.detail(item);
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setTitle("记录详情");
                b.setMessage(msg);
                b.setPositiveButton("确定", null);
                b.show();
            } else {
                FloatTip.show(activity, "无详情数据");
            }
        } catch (Exception e) {
            FloatTip.show(activity, "详情打开失败");
        }
    }
    final ActivityLogActivity activity;
}
