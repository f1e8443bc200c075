/*
 * List adapter for the excluded-apps viewer. Each row shows an app name and its package name, plus
 * an icon when the row layout has one.
 */
package com.renronix.interstellar.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ArremetMax.s7ek7ofh.R;

import java.util.ArrayList;

public class ExcludedAppsAdapter extends BaseAdapter {
    public ArrayList labels;
    public Context context;
    public ArrayList packageNames;

    public ExcludedAppsAdapter(Context context, ArrayList labels, ArrayList packageNames) {
        this.context = context;
        this.labels = labels;
        this.packageNames = packageNames;
    }

    @Override
    public int getCount() {
        // The count comes from labels, so packageNames needs at least as many entries, or getView
        // and getItem go out of range.
        return this.labels.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are package names, not labels.
        return this.packageNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only new rows are inflated.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.item_app_simple, parent, false);
        }
        TextView tvName = convertView.findViewById(R.id.tv_simple_name);
        TextView tvPkg = convertView.findViewById(R.id.tv_simple_pkg);
        ImageView ivIcon = convertView.findViewById(R.id.iv_simple_icon);
        String pkgName = (String) this.packageNames.get(position);
        tvPkg.setText(pkgName);
        // The shown name is looked up live from PackageManager. If the package is not installed
        // the lookup throws and the package name is shown instead, so the labels list only sets
        // the row count.
        String appName = pkgName;
        try {
            ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(pkgName, 0);
            appName = this.context.getPackageManager().getApplicationLabel(appInfo).toString();
        } catch (Exception e) {

        }
        tvName.setText(appName);
        // The icon view is optional in the layout, and a failed icon lookup just leaves it unset.
        if (ivIcon != null) {
            try {
                ivIcon.setImageDrawable(this.context.getPackageManager().getApplicationIcon(pkgName));
            } catch (Exception e) {

            }
        }
        return convertView;
    }
}
