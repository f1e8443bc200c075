/*
 * Tap handler that advances the stored log level by one, wrapping after 3. It saves the new level,
 * applies it to LLog, and updates the level label on screen when that view exists.
 */
package com.renronix.interstellar.ui;

import android.view.View;
import android.widget.TextView;

import com.ArremetMax.s7ek7ofh.R;
import com.renronix.interstellar.log.LLog;
import com.renronix.interstellar.log.LogPrefs;

/** 日志等级点击循环切换：0关闭→1简单→2复杂→3调试→0关闭 */
class loglv implements View.OnClickListener {

    loglv(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LogPrefs lp = new LogPrefs(activity);
        int newLv = lp.getLogLevel() + 1;
        // A stored 3 gives 4 here and wraps to 0, while a stored 1 simply becomes 2.
        if (newLv >= 4) {
            newLv = 0;
        }
        lp.setLogLevel(newLv);
        LLog.setLevel(newLv);
        TextView tv = activity.findViewById(R.id.tv_log_level);
        // The label is found by id in the activity, so a layout without it still saves and applies
        // the level.
        if (tv != null) {
            String text;
            switch (newLv) {
                case 0: text = "关闭"; break;
                case 1: text = "简单"; break;
                case 2: text = "复杂"; break;
                case 3: text = "调试"; break;
                default: text = "关闭"; break;
            }
            tv.setText(text);
        }
    }
    final SettingActivity activity;
}
