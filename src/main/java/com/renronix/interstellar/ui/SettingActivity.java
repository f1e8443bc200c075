/*
 * Binds switches to flags stored in one shared preferences file and hands each change to its
 * listener. It shows the log level as one of four labels and lets the user set or reset a
 * background image for each page. A set button leads to applyBgSel, which keeps the page in bgPage
 * and opens an image picker with request code 3. onActivityResult then copies the picked image
 * into that page's PageImages file with RulesActivity.copyUri. bgPage must be set before the
 * result arrives, because the result itself carries no page.
 */
package com.renronix.interstellar.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ArremetMax.s7ek7ofh.R;
import com.renronix.interstellar.log.LogPrefs;

/** 设置 */
public class SettingActivity extends AppCompatActivity {
    private static final String[] LEVELS = {"关闭", "简单", "复杂", "调试"};
    /**
     * Page index that waits for the image picker's result; it is 0 until applyBgSel sets it.
     */
    int bgPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        PageImages.apply(this, 5);
        SharedPreferences sp = getSharedPreferences("com.github.xfalcon.vhosts.VhostsActivity", MODE_PRIVATE);
        // Each switch gets its stored state before its listener is attached, so the setChecked
        // call in bind fires no listener.
        bind(R.id.sw_block_all, sp.getBoolean("BLOCK_ALL", false)).setOnCheckedChangeListener(new BlockAllSwitchListener(this, sp));
        bind(R.id.sw_block_google, sp.getBoolean("BLOCK_GOOGLE", false)).setOnCheckedChangeListener(new BlockGoogleSwitchListener(this, sp));
        bind(R.id.sw_http, sp.getBoolean("HTTP_INTERCEPT", false)).setOnCheckedChangeListener(new httpSwitch(this, sp));
        bind(R.id.sw_https, sp.getBoolean("HTTPS_DECRYPT", false)).setOnCheckedChangeListener(new httpsSwitch(this, sp));
        // The exclude switch shows on whenever EXCLUDE_PKGS holds any text, such as
        // "com.example.a".
        Switch exclude = bind(R.id.sw_exclude, sp.getString("EXCLUDE_PKGS", "").length() > 0);
        exclude.setOnCheckedChangeListener(new AppExcludeSwitchListener(this, exclude, sp));
        findViewById(R.id.bt_view_excluded).setOnClickListener(new ShowExcludedAppsListener(this, sp));
        findViewById(R.id.bt_reset).setOnClickListener(new ResetBlockClickListener(this, sp));
        findViewById(R.id.bt_bg).setOnClickListener(new SettingActionClickListener(this));
        TextView level = findViewById(R.id.tv_log_level);
        // Levels above 3 are clamped to the last label, so a stored 7 shows the same label as 3.
        level.setText(LEVELS[Math.min(new LogPrefs(this).getLogLevel(), 3)]);
        level.setOnClickListener(new loglv(this));
    }

    private Switch bind(int id, boolean on) {
        Switch s = findViewById(id);
        s.setChecked(on);
        return s;
    }

    /** One row per page: set or reset its background. */
    void showSettingsTargetDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setTitle("背景设置");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < PageImages.PAGES.length; i++) {
            LinearLayout row = new LinearLayout(this);
            TextView name = new TextView(this);
            name.setText(PageImages.PAGES[i]);
            // Width 0 with weight 1 gives the name all the width the two buttons leave over.
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // The set button passes action code 0 and the reset button passes 1, each with the
            // row's page index and the dialog.
            row.addView(button("设置", new BgOptionClickListener(this, 0, i, dialog)));
            row.addView(button("重置", new BgOptionClickListener(this, 1, i, dialog)));
            box.addView(row);
        }
        box.addView(button("关闭", new DismissDialogListener(dialog)));
        dialog.setContentView(box);
        dialog.show();
    }

    private Button button(String text, android.view.View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(listener);
        return b;
    }

    void applyBgSel(int page) {
        bgPage = page;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 3);
    }

    void resetBgSel(int page) {
        // Once the file is deleted, PageImages.apply finds no image and leaves that page's layout
        // background in place.
        PageImages.file(this, page).delete();
        FloatTip.show(this, "背景已重置");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 3 || resultCode != RESULT_OK || data == null) return;
        try {
            RulesActivity.copyUri(this, data.getData(), PageImages.file(this, bgPage));
            // Only the settings page is redrawn here; any other page picks up its new file when it
            // next calls PageImages.apply.
            PageImages.apply(this, 5);
            FloatTip.show(this, "背景已设置");
        } catch (Exception e) {
            FloatTip.show(this, "背景设置失败");
        }
    }
}
