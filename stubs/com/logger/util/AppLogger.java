// Stand-in for com.logger.util.AppLogger, an outside logging library: writes to android.util.Log.
package com.logger.util;

import android.util.Log;

public class AppLogger {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
