/*
 * Keeps the log level in its own preferences file. getLogLevel defaults to 0, which LLog treats as
 * off, and setLogLevel saves in the background through apply.
 */
package com.renronix.interstellar.log;

import android.content.Context;
import android.content.SharedPreferences;

public class LogPrefs {
    private final SharedPreferences prefs;

    public LogPrefs(Context context) {
        prefs = context.getSharedPreferences("log_prefs", Context.MODE_PRIVATE);
    }

    public int getLogLevel() {
        return prefs.getInt("log_level", 0);
    }

    public void setLogLevel(int level) {
        prefs.edit().putInt("log_level", level).apply();
    }
}
