/*
 * Read-only viewer for the saved exclusion list. Each click reads EXCLUDE_PKGS, parses it into
 * package names and shows them in a dialog through ExcludedAppsAdapter, or shows an empty message
 * when there are none. Nothing here writes the preference.
 */
package com.renronix.interstellar.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.ArremetMax.s7ek7ofh.R;

import java.util.ArrayList;

// 查看已排除应用监听器
public class ShowExcludedAppsListener implements View.OnClickListener {
    public final SettingActivity activity;
    public final SharedPreferences prefs;

    public ShowExcludedAppsListener(SettingActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;

    }
    @Override
    public void onClick(View v) {
        String savedPkgStr = this.prefs.getString("EXCLUDE_PKGS", "");
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_view_excluded, null);
        dialog.setContentView(dialogView);
        // Unlike the picker, this dialog closes on an outside touch.
        dialog.setCanceledOnTouchOutside(true);
        Window win = dialog.getWindow();
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // setLayout takes pixels, so the window is a fixed 840 by 1080 pixels whatever the screen
        // density.
        win.setLayout(840, 1080);
        ArrayList<String> selNames = new ArrayList<>();
        ArrayList<String> selPkgs = new ArrayList<>();
        // Entries are trimmed and empty ones dropped, so " com.a ;;com.b" gives com.a and com.b,
        // while the default empty string gives no entries.
        if (savedPkgStr != null) {
            String[] split = savedPkgStr.split(";");
            for (int i = 0; i < split.length; i++) {
                String pkg = split[i].trim();
                if (pkg.length() > 0) {
                    selPkgs.add(pkg);
                    // The package name fills both lists, because the adapter looks up the shown
                    // label itself.
                    selNames.add(pkg);
                }
            }
        }
        ListView lvExcluded = dialogView.findViewById(R.id.lv_excluded);
        TextView tvEmpty = dialogView.findViewById(R.id.tv_excluded_empty);
        if (selNames.size() == 0) {
            // An empty list shows only the empty-text view and sets no adapter.
            if (lvExcluded.getVisibility() != View.GONE) lvExcluded.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            if (lvExcluded.getVisibility() != View.VISIBLE) lvExcluded.setVisibility(View.VISIBLE);
            lvExcluded.setAdapter(new ExcludedAppsAdapter(activity, selNames, selPkgs));
        }
        dialog.show();
    }
}
