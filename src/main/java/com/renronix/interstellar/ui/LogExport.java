/*
 * Formats and exports activity-log entries. detail splits an entry on " | " and labels its parts
 * with FIELDS; write copies session sel to a document as UTF-8 lines and shows a toast for success
 * or failure.
 */
package com.renronix.interstellar.ui;

import android.content.Context;
import android.net.Uri;

import java.io.OutputStream;

/** 使用记录详情与导出 */
public class LogExport {
    /** The session chosen for export. */
    public static int sel = 0;
    /**
     * Follows the field order of LogStore entries: time, type, target, source, destination.
     */
    private static final String[] FIELDS = {"时间", "类型", "目标", "来源", "目的"};

    public static String detail(String entry) {
        String[] parts = entry.split(" \\| ");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // Parts past the fifth are printed without a label.
            if (i < FIELDS.length) sb.append(FIELDS[i]).append(": ");
            sb.append(parts[i]).append('\n');
        }
        return sb.toString().trim();
    }

    /** Writes the entries of session sel to the document, one per line. */
    public static void write(Context context, Uri uri) {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // A sel outside the session list makes LogStore.session throw, which ends in the
            // failure toast.
            for (String line : LogStore.session(sel)) {
                out.write((line + "\n").getBytes("UTF-8"));
            }
            FloatTip.show(context, "导出成功");
        } catch (Exception e) {
            FloatTip.show(context, "导出失败");
        }
    }
}
