package com.renronix.interstellar.ui;

/** Latest counts of DnsFilter's decisions: blocked, passed, neither. */
public class StatsStore {
    private static volatile int[] counts = new int[3];

    public static void setCounts(int blocked, int passed, int neither) {
        counts = new int[]{blocked, passed, neither};
    }

    public static int[] getCounts() {
        return counts;
    }
}
