/*
 * Click handler for the menu button that pulses the button, then opens MainActivity's menu dialog.
 */
package com.renronix.interstellar;

import com.renronix.interstellar.ui.Fx;

class MenuButtonListener implements android.view.View.OnClickListener {
    final MainActivity activity;

    MenuButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        Fx.pulse(view);
        activity.menuDialog();
    }
}
