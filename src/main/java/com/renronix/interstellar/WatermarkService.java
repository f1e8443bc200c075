/*
 * Background service that shows a small text label over other apps at the bottom centre of the
 * screen. The label is added to the window manager in onCreate, and a main-thread task rereads
 * VhostsService.running about once a second. It then switches the label between two texts, green
 * when running and red when not. onDestroy stops the task and removes the label.
 */
package com.renronix.interstellar;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.github.xfalcon.vhosts.vservice.VhostsService;

public class WatermarkService extends Service {
    private WindowManager windowManager;
    TextView label;
    Handler handler;
    Runnable updateTask;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        label = new TextView(this);
        label.setText("示例作者[定制]");
        label.setTextSize(14);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(0x96000000);
        label.setPadding(12, 4, 12, 8);
        label.setGravity(Gravity.CENTER);
        label.setTypeface(label.getTypeface(), Typeface.BOLD);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // API 26 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // older versions use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE;
        // The label cannot take focus or touches, so taps and key input go to whatever lies
        // beneath it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                     | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                     | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                     | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                     | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                     | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        // With bottom gravity, y moves the label 16 pixels up from the bottom edge.
        params.y = 16;
        params.format = PixelFormat.RGBA_8888;

        try {
            // Without overlay permission addView throws; the error is only logged, and the refresh
            // task below is still scheduled.
            windowManager.addView(label, params);
        } catch (Throwable e) {
            Log.e("_Watermark", "addView failed", e);
        }

        handler = new Handler(Looper.getMainLooper());
        // 每秒刷新一次服务状态提示
        updateTask = new Runnable() {
            @Override
            public void run() {
                boolean running = VhostsService.running;
                String text = running
                    ? "\u250f|\u670d\u52a1-\u5df2\u5f00\u542f|\u2513\n[@Sample_Channel]"
                    : "\u250f|\u670d\u52a1-\u672a\u5f00\u542f|\u2513\n[@Sample_Channel]";
                int color = running ? 0xFF00FF00 : 0xFFFF0000;
                label.setText(text);
                label.setTextColor(color);
                handler.postDelayed(this, 1000);
            }
        };
        // The first refresh runs 500 ms after creation.
        handler.postDelayed(updateTask, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Callbacks are removed first so no refresh touches the label after it leaves the
            // window; if addView had failed, removeView throws and the error is ignored.
            handler.removeCallbacks(updateTask);
            windowManager.removeView(label);
        } catch (Throwable ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command posts a refresh right away. START_STICKY asks the system to recreate
        // the service after it is killed.
        handler.post(updateTask);
        return START_STICKY;
    }
}
