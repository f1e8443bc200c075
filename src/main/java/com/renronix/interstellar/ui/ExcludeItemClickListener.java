/*
 * Flips the check mark of the tapped row; position counts rows in the filtered list, and
 * FilterAdapter.toggle maps it to the full list.
 */
package com.renronix.interstellar.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/** 点击应用行切换勾选 */
public class ExcludeItemClickListener implements AdapterView.OnItemClickListener {
    final FilterAdapter adapter;
    final ListView listView;

    public ExcludeItemClickListener(FilterAdapter adapter, ListView listView) {
        this.adapter = adapter;
        this.listView = listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.toggle(position);
    }
}
