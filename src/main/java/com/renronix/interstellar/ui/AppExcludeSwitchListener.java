/*
 * Drives a switch that controls per-app traffic exclusion, with the chosen package names saved in
 * prefs under EXCLUDE_PKGS as one semicolon-joined string. Turning the switch on opens a three-way
 * plan dialog whose buttons call back into this object through DefaultPlanListener,
 * CustomPlanListener and CancelPlanListener. Turning it off clears the saved string. The custom
 * path builds a picker of installed non-system apps, pre-checks the apps already saved, and wires
 * the search box, rows and buttons to helper listeners that share one adapter. The activity,
 * switch and prefs fields are public so those helpers can reach them.
 */
package com.renronix.interstellar.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ArremetMax.s7ek7ofh.R;

import java.util.ArrayList;
import java.util.List;

// 分应用流量拦截监听器
public class AppExcludeSwitchListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Read by DefaultPlanListener to open its own preference file and show tips.
     */
    public final SettingActivity activity;
    /**
     * Unchecked by CancelPlanListener and ResetSwitchDismissListener when the user backs out.
     */
    public final Switch switchView;
    public final SharedPreferences prefs;

    public AppExcludeSwitchListener(SettingActivity activity, Switch switchView, SharedPreferences prefs) {
        this.activity = activity;
        this.switchView = switchView;
        this.prefs = prefs;

    }
    public void showExcludeAppDialog() {
        // The three lists are filled in step, so index i in appLabels, packages and uids describes
        // the same app. The same index also addresses checkStates.
        ArrayList<String> appLabels = new ArrayList<>();
        ArrayList<String> packages = new ArrayList<>();
        ArrayList<Integer> uids = new ArrayList<>();
        PackageManager pm = activity.getPackageManager();
        List<PackageInfo> appList = pm.getInstalledPackages(0);
        // A null list is replaced by an empty one, so the loop simply yields an empty picker.
        if (appList == null) {
            appList = new ArrayList<PackageInfo>();
        }
        int count1 = appList.size();
        for (int i1 = 0; i1 < count1; i1++) {
            PackageInfo packageInfo = appList.get(i1);
            // Entries without ApplicationInfo are skipped, and only apps without FLAG_SYSTEM are
            // listed.
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // 仅列出非系统应用
            if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                uids.add(appInfo.uid);
                String pkg = packageInfo.packageName;
                packages.add(pkg);
                String appLabel = appInfo.loadLabel(pm).toString();
                appLabels.add(appLabel);
            }
        }
        int selectCount = appLabels.size();
        boolean[] checkStates = new boolean[selectCount];
        String savedPkgStr = this.prefs.getString("EXCLUDE_PKGS", "");
        // Saved names are split on ';', so "com.a;com.b" gives two entries. The empty default
        // yields one empty entry, which no installed package name equals, so nothing is
        // pre-checked.
        String[] savedPkgs = (savedPkgStr == null ? "" : savedPkgStr).split(";");
        // An app is checked when its package name equals any saved entry. A duplicate saved entry
        // only sets the same flag again.
        for (int i = 0; i < selectCount; i++) {
            String pkg = packages.get(i);
            for (int i2 = 0; i2 < savedPkgs.length; i2++) {
                if (savedPkgs[i2].equals(pkg)) {
                    checkStates[i] = true;
                }
            }
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View dialogView = inflater.inflate(R.layout.dialog_exclude_apps, null);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches do not close this dialog. The OK and Cancel listeners receive the dialog
        // so they can dismiss it themselves.
        dialog.setCanceledOnTouchOutside(false);
        ListView lvApps = dialogView.findViewById(R.id.lv_apps);
        EditText etSearch = dialogView.findViewById(R.id.et_search_app);
        TextView tvEmpty = dialogView.findViewById(R.id.tv_empty);
        Button btnOk = dialogView.findViewById(R.id.bt_ok);
        Button btnCancel = dialogView.findViewById(R.id.bt_cancel);
        FilterAdapter adapter = new FilterAdapter(this.activity, appLabels, packages, checkStates);
        lvApps.setAdapter(adapter);
        etSearch.addTextChangedListener(new FilterTextWatcher(adapter, lvApps, tvEmpty));
        lvApps.setOnItemClickListener(new ExcludeItemClickListener(adapter, lvApps));
        btnOk.setOnClickListener(new ExcludeConfirmClickListener(this, adapter, uids, dialog));
        // Cancel goes through ResetSwitchDismissListener, which turns the switch back off without
        // clearing the saved list.
        btnCancel.setOnClickListener(new ResetSwitchDismissListener(this, dialog));
        dialog.show();
    }

    public void showPresetDialog() {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle("选择拦截应用方案");
            builder.setMessage("使用内置默认拦截应用列表，或手动自选应用？");

            // 选项1：默认方案
            builder.setPositiveButton("默认方案", new DefaultPlanListener(this));

            // 选项2：自行选择
            builder.setNegativeButton("自选应用", new CustomPlanListener(this));

            // 选项3：取消
            builder.setNeutralButton("取消", new CancelPlanListener(this));
            // 禁止点击外部关闭
            builder.setCancelable(false);

            // 显示弹窗
            builder.show();
        } catch (Exception e) {
            // 捕获弹出异常，直接打开自选列表兜底
            showExcludeAppDialog();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch on does not write EXCLUDE_PKGS here; the plan dialog decides what
        // happens next.
        if (isChecked) {
            showPresetDialog();
        } else {
            // Turning the switch off erases the whole saved exclusion list, so when it is
            // re-enabled no app starts out pre-checked.
            this.prefs.edit().putString("EXCLUDE_PKGS", "").apply();
        }
    }
}
