/*
 * Adapter for the exclusion dialog. labels, packages and checked are parallel, one index per app.
 * shown holds the full-list indexes that match the current filter, and every ListView position is
 * mapped through it, so filter only rebuilds shown while toggle and checkedPackages work on the
 * full lists.
 */
package com.renronix.interstellar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ArremetMax.s7ek7ofh.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the exclusion dialog, filtered by label or package; the check marks are kept by the
 * index into the full lists, so filtering keeps them.
 */
public class FilterAdapter extends BaseAdapter {
    final Context context;
    final ArrayList<String> labels;
    final ArrayList<String> packages;
    final boolean[] checked;
    /**
     * With matches at indexes 2 and 5, shown is [2, 5], and row 1 refers to app 5.
     */
    private final List<Integer> shown = new ArrayList<>();

    public FilterAdapter(Context context, ArrayList<String> labels, ArrayList<String> packages, boolean[] checked) {
        this.context = context;
        this.labels = labels;
        this.packages = packages;
        this.checked = checked;
        // An empty query matches every app, since every string contains "".
        filter("");
    }

    public void filter(String text) {
        // Matching ignores case and uses Locale.ROOT, so the device language cannot change the
        // result.
        String q = text.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).toLowerCase(Locale.ROOT).contains(q) || packages.get(i).toLowerCase(Locale.ROOT).contains(q)) {
                shown.add(i);
            }
        }
        notifyDataSetChanged();
    }

    public void toggle(int position) {
        int i = shown.get(position);
        // The flag lives at the full-list index, so it survives later filtering.
        checked[i] = !checked[i];
        notifyDataSetChanged();
    }

    /** The checked packages, ";"-separated. */
    public String checkedPackages() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < packages.size(); i++) {
            // The separator goes only between names, so checks on a and c give "a;c".
            if (checked[i]) sb.append(sb.length() > 0 ? ";" : "").append(packages.get(i));
        }
        return sb.toString();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return packages.get(shown.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the full-list index, so it stays the same however the list is filtered.
        return shown.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; only their text and check icon are set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_app_simple, parent, false);
        }
        int i = shown.get(position);
        ((TextView) convertView.findViewById(R.id.tv_simple_name)).setText(labels.get(i));
        ((TextView) convertView.findViewById(R.id.tv_simple_pkg)).setText(packages.get(i));
        ((ImageView) convertView.findViewById(R.id.iv_simple_icon)).setImageResource(checked[i]
                ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        return convertView;
    }
}
