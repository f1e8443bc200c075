/*
 * Toolbar menu handler that opens the settings, rules or about screen for the matching item id.
 * Any other id starts nothing.
 */
package com.renronix.interstellar;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ArremetMax.s7ek7ofh.R;
import com.renronix.interstellar.ui.AboutActivity;
import com.renronix.interstellar.ui.RulesActivity;
import com.renronix.interstellar.ui.SettingActivity;

class MenuItemListener implements Toolbar.OnMenuItemClickListener {
    final MainActivity activity;

    MenuItemListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_settings:
                activity.startActivity(new Intent(activity.getApplicationContext(), SettingActivity.class));
                break;
            case R.id.action_rules:
                activity.startActivity(new Intent(activity.getApplicationContext(), RulesActivity.class));
                break;
            case R.id.action_about:
                activity.startActivity(new Intent(activity.getApplicationContext(), AboutActivity.class));
                break;
        }
        // Returns true for every item, including unknown ids, so the click always counts as
        // handled.
        return true;
    }
}
