package com.renronix.interstellar.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import java.io.File;

/**
 * Custom background per page: 0 main, 1 rules, 2 detail, 3 log, 4 about, 5 settings. Page 0's
 * file is files/custom_bg_main, which MainActivity.loadBackground reads too.
 */
public class PageImages {
    public static final String[] PAGES = {"主页", "规则", "详情", "记录", "关于", "设置"};
    private static final String[] KEYS = {"main", "rules", "detail", "log", "about", "setting"};

    public static File file(Context context, int page) {
        return new File(context.getFilesDir(), "custom_bg_" + KEYS[page]);
    }

    /** Without a saved image the layout's own background stays. */
    public static void apply(Activity activity, int page) {
        File f = file(activity, page);
        Bitmap bmp = f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
        if (bmp == null) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.getChildAt(0).setBackground(new BitmapDrawable(activity.getResources(), bmp));
    }
}
