/*
 * Default-plan button of the plan dialog. It clears the DEFINTC_SEEDED_V2 flag in a separately
 * named preference file, and only after that write calls DefIntc.run on the activity and shows a
 * tip. The exclusion switch stays on.
 */
package com.renronix.interstellar.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class DefaultPlanListener implements DialogInterface.OnClickListener {
    public final AppExcludeSwitchListener controller;
    public DefaultPlanListener(AppExcludeSwitchListener controller) {
        this.controller = controller;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingActivity act = this.controller.activity;
        SharedPreferences vsp = act.getSharedPreferences("com.github.xfalcon.vhosts.VhostsActivity", Context.MODE_PRIVATE);
        vsp.edit().putBoolean("DEFINTC_SEEDED_V2", false).apply();
        DefIntc.run(act);
        FloatTip.show(act,"已应用默认拦截方案");

    }
}
