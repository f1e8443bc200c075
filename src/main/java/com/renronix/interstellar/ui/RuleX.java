package com.renronix.interstellar.ui;

/** 规则转换 */
public class RuleX {
    /**
     * Drops adblock options after the last "$" of a "||" or "@@" rule, so "||ads.example.com^$third-party"
     * becomes "||ads.example.com^". Other lines come back as they are.
     */
    public static String convert(String line) {
        int pos = line.lastIndexOf('$');
        if (pos > 0 && (line.startsWith("||") || line.startsWith("@@"))) {
            return line.substring(0, pos);
        }
        return line;
    }
}
