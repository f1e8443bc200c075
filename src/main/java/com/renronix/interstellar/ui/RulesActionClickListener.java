/*
 * Click handler that calls resetRules on RulesActivity on every tap, with no confirmation step of
 * its own.
 */
package com.renronix.interstellar.ui;

import android.view.View;

class RulesActionClickListener implements View.OnClickListener {

    RulesActionClickListener(RulesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.resetRules();
    }
    final RulesActivity activity;
}
