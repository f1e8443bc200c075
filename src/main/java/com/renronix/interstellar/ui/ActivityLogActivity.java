/*
 * Activity-log screen. refresh reloads LogStore.list() every second while the screen is resumed,
 * rebuilds the list only when the number of entries changes, and scrolls to the last entry while
 * the auto-roll switch is on. An export result comes back through onActivityResult and is written
 * by LogExport.
 */
package com.renronix.interstellar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.ArremetMax.s7ek7ofh.R;

/** 使用记录：列表每秒刷新，自动滚动到最新一条，可导出 */
public class ActivityLogActivity extends AppCompatActivity {
    ListView list;
    Switch roll;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            String[] entries = LogStore.list();
            // Comparing counts leaves the list and its scroll position alone when no entry was
            // added.
            if (list.getCount() != entries.length) {
                list.setAdapter(new ArrayAdapter<>(ActivityLogActivity.this, android.R.layout.simple_list_item_1, entries));
                if (roll.isChecked()) list.setSelection(entries.length - 1);
            }
            // The runnable re-posts itself; the removeCallbacks in onPause is what ends the cycle.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        PageImages.apply(this, 3);
        list = findViewById(R.id.lv_log);
        roll = findViewById(R.id.sw_roll);
        // The switch starts from the saved auto_roll choice, which defaults to on.
        roll.setChecked(getSharedPreferences("activity_ui", MODE_PRIVATE).getBoolean("auto_roll", true));
        roll.setOnCheckedChangeListener(new actroll(this));
        list.setOnItemClickListener(new actitem(this));
        findViewById(R.id.bt_export).setOnClickListener(new actexport(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 18945 that carries a document URI is exported.
        if (requestCode == 18945 && resultCode == RESULT_OK && data != null) {
            LogExport.write(this, data.getData());
        }
    }
}
