/*
 * Keeps activity-log entries in memory, grouped into sessions, with each session's start time in
 * starts at the same index. Every method that touches sessions or starts is synchronized on the
 * class, and add goes through addEx, so the two lists always grow together.
 */
package com.renronix.interstellar.ui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * In-memory activity log, one session per VPN start. Entries read
 * "time | type | target | source | destination".
 */
public class LogStore {
    /**
     * The type argument indexes this table: 0 blocked, 1 allowed, 2 unmatched; any other value
     * throws.
     */
    private static final String[] TYPES = {"拦截", "放行", "未匹配"};
    static final List<List<String>> sessions = new ArrayList<>();
    static final List<Date> starts = new ArrayList<>();
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized addEx.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public static synchronized void newSession() {
        sessions.add(new ArrayList<String>());
        starts.add(new Date());
    }

    public static void add(int type, String text) {
        addEx(type, text, "-", "-");
    }

    public static synchronized void addEx(int type, String domain, String source, String destination) {
        // An entry that comes before any newSession starts a session of its own.
        if (sessions.isEmpty()) newSession();
        sessions.get(sessions.size() - 1).add(TIME.format(new Date()) + " | " + TYPES[type] + " | " + clean(domain)
                + " | " + source + " | " + destination);
    }

    /** The name without leading and trailing dots. */
    public static String clean(String domain) {
        // Only the outer dots go, so ".example.com." becomes "example.com".
        return domain.replaceAll("^\\.+|\\.+$", "");
    }

    /**
     * All sessions flattened into one array, oldest first.
     */
    public static synchronized String[] list() {
        List<String> all = new ArrayList<>();
        for (List<String> s : sessions) all.addAll(s);
        return all.toArray(new String[0]);
    }

    public static synchronized String[] session(int index) {
        return sessions.get(index).toArray(new String[0]);
    }

    public static synchronized String[] sessLabels() {
        String[] labels = new String[sessions.size()];
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (int i = 0; i < labels.length; i++) {
            // Each label is the session's start time and its entry count, as in "... (12条)".
            labels[i] = fmt.format(starts.get(i)) + " (" + sessions.get(i).size() + "条)";
        }
        return labels;
    }
}
