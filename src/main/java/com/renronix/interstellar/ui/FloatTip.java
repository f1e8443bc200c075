/*
 * Shows the text in a short Toast.
 */
package com.renronix.interstellar.ui;

import android.content.Context;
import android.widget.Toast;

/** 浮动提示 */
public class FloatTip {
    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
