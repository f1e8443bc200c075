package com.renronix.interstellar.ui;

import android.view.View;

/** 简短的视图动画 */
public class Fx {
    /** Fades the view in. */
    public static void reveal(View v) {
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(200).start();
    }

    /** Shrinks the view a little and lets it spring back. */
    public static void pulse(View v) {
        v.setScaleX(0.9f);
        v.setScaleY(0.9f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
    }
}
