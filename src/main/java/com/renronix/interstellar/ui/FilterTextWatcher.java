/*
 * Re-filters the adapter after each edit of the search box and shows the empty view in place of
 * the list when no app matches.
 */
package com.renronix.interstellar.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;

/** 搜索框：边输入边过滤，无匹配时显示空提示 */
public class FilterTextWatcher implements TextWatcher {
    final FilterAdapter adapter;
    final ListView listView;
    final View emptyView;

    public FilterTextWatcher(FilterAdapter adapter, ListView listView, View emptyView) {
        this.adapter = adapter;
        this.listView = listView;
        this.emptyView = emptyView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Filtering happens once the edit is complete; the other two callbacks do nothing.
        adapter.filter(s.toString());
        boolean empty = adapter.getCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
