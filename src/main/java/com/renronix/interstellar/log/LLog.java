package com.renronix.interstellar.log;

import android.util.Log;

/**
 * App log behind a level: 0 off, 1 simple, 2 complex, 3 debug.
 */
public class LLog {
    private static volatile int level = 0;

    public static void setLevel(int lv) {
        level = lv;
    }

    public static void i(String tag, String msg) {
        if (level > 0) Log.i(tag == null ? "LLog" : tag, msg);
    }
}
