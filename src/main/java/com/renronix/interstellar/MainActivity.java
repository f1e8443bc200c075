/*
 * Main screen that turns the VPN service on and off with a toggle and keeps the toggle in line
 * with the service's running flag. A click on the toggle calls startVpn or stopVpn; startVpn asks
 * for VPN consent first when the system needs it, and the answer comes back in onActivityResult.
 * The startRequested flag, set when a start begins and cleared by the consent result or a
 * VpnStateEvent, stops syncToggle from unchecking the toggle while the service is still starting.
 * The activity also opens the menu dialog, loads a custom background, asks for overlay permission
 * and starts WatermarkService.
 */
package com.renronix.interstellar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.Window;
import android.widget.ToggleButton;

import com.ArremetMax.s7ek7ofh.R;
import com.logger.util.AppLogger;
import com.github.xfalcon.vhosts.vservice.VhostsService;
import com.renronix.interstellar.ui.FloatTip;
import com.renronix.interstellar.ui.Fx;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {

    public boolean isVpnRunning() { return VhostsService.running; }

    ToggleButton vpnToggle;
    boolean startRequested = false; // 用户主动发起的启动请求（含授权流程）

    // ── VPN 控制 ──────────────────────────────────────────────

    final void stopVpn() {
        startRequested = false;
        VhostsService.stop(getApplicationContext());
    }

    final void startVpn() {
        startRequested = true;
        // VpnService.prepare returns null when the user has already granted consent; otherwise the
        // returned intent shows the consent screen, and its result arrives in onActivityResult
        // with request code 15.
        Intent prepIntent = VpnService.prepare(getApplicationContext());
        if (prepIntent != null) {
            startActivityForResult(prepIntent, 15);
        } else {
            startVpnService();
        }
    }

    private void startVpnService() {
        startRequested = true;
        VhostsService.start(getApplicationContext(), 1);
    }

    // ── 背景切换 ──────────────────────────────────────────────

    private void loadBackground() {
        // Uses the saved image in app files if present, otherwise the built-in drawable.
        java.io.File bgFile = new java.io.File(getFilesDir(), "custom_bg_main");
        android.view.View root = findViewById(R.id.root_main);
        if (root == null) return;
        if (!bgFile.exists()) {
            root.setBackgroundResource(R.drawable.bg_main);
            return;
        }
        // First pass reads only the image size, so the full image is not decoded at this point.
        android.graphics.BitmapFactory.Options bo = new android.graphics.BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(bgFile.getAbsolutePath(), bo);
        int sampleSize = 1;
        int maxDim = 1080;
        int h = bo.outHeight;
        while (h / sampleSize / 2 >= maxDim) sampleSize *= 2;
        bo.inJustDecodeBounds = false;
        bo.inSampleSize = sampleSize;
        android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(bgFile.getAbsolutePath(), bo);
        if (bmp != null) root.setBackgroundDrawable(new android.graphics.drawable.BitmapDrawable(getResources(), bmp));
    }

    // ── 菜单对话框 ────────────────────────────────────────────

    final void menuDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = dialog.getWindow();
        win.setLayout(android.view.WindowManager.LayoutParams.WRAP_CONTENT,
                      android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        // A transparent window background leaves only the layout's own drawing visible around the
        // content.
        win.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0x00000000));
        android.view.WindowManager.LayoutParams lp = win.getAttributes();
        lp.dimAmount = 0.5f;
        lp.gravity = android.view.Gravity.CENTER;
        win.setAttributes(lp);

        dialog.setContentView(R.layout.dialog_menu);

        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        int r = sp.getInt("theme_r", 240);
        int g = sp.getInt("theme_g", 98);
        int b = sp.getInt("theme_b", 146);
        int theme = (r << 16) | (g << 8) | b;
        android.view.View card = dialog.findViewById(R.id.dm_card);

        int[] ids = { R.id.dm_rules, R.id.dm_detail, R.id.dm_proxy, R.id.dm_about, R.id.dm_settings };
        // The loop index is passed as the row index, so the order of this id array sets which
        // screen each row opens in DialogItemListener.
        for (int i = 0; i < ids.length; i++) {
            android.view.View item = dialog.findViewById(ids[i]);
            item.setOnClickListener(new DialogItemListener(this, i, dialog));
        }
        dialog.show();
        Fx.reveal(dialog.getWindow().getDecorView());
    }

    // ── 主题色 ───────────────────────────────────────────────

    private void applyTheme() {
        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        int r = sp.getInt("theme_r", 240);
        int g = sp.getInt("theme_g", 98);
        int b = sp.getInt("theme_b", 146);
        int theme = 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // ── 状态同步：仅在真实状态变化时更新开关 ──────────────

    private boolean syncToggle() {
        // Returns true only when it actually changed the toggle's checked state.
        if (vpnToggle == null) return false;
        boolean serviceUp = isVpnRunning();

        // 状态未变化，不更新（防抖）
        if (serviceUp == vpnToggle.isChecked()) return false;

        // 请求启动中但服务还没起来，等待（防闪烁）
        if (!serviceUp && startRequested) return false;

        vpnToggle.setChecked(serviceUp);
        Fx.pulse(vpnToggle);
        return true;
    }

    // ── 生命周期 ─────────────────────────────────────────────

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than an approved consent for code 15 clears the start flag, lets
        // syncToggle revert the toggle that the click had already flipped, and shows a tip asking
        // for VPN authorization.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            startVpnService();
        } else {
            startRequested = false;
            syncToggle();
            FloatTip.show(this, "请授权VPN开启");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(android.graphics.PixelFormat.RGBA_8888);
        setContentView(R.layout.activity_main);
        com.renronix.interstellar.ui.PageImages.apply(this, 0);

        vpnToggle = findViewById(R.id.toggleButton);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(0xFFFFFFFF);
        setSupportActionBar(toolbar);
        setTitle("");

        toolbar.setOnMenuItemClickListener(new MenuItemListener(this));
        findViewById(R.id.btn_menu).setOnClickListener(new MenuButtonListener(this));
        vpnToggle.setOnClickListener(new ToggleClickListener(this));
        // Sets the toggle's first state from the service flag; later changes go through
        // syncToggle.
        vpnToggle.setChecked(isVpnRunning());

        // From API 23 on, drawing over other apps needs this permission, which the overlay window
        // added by WatermarkService depends on; here the user is only sent to the settings screen,
        // and the code does not wait for a result.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                !android.provider.Settings.canDrawOverlays(getApplicationContext())) {
            android.content.Intent it = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            it.setData(android.net.Uri.parse("package:" + getPackageName()));
            startActivity(it);
        }
        // 水印服务
        Intent wmIntent = new Intent();
        wmIntent.setClass(this, WatermarkService.class);
        startService(wmIntent);

        // 加载自定义背景
        loadBackground();

        VhostsService.showAppNotif(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this activity.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VpnStateEvent event) {
        AppLogger.log("_MainActivity", "onMessageEvent: " + event.getClass().getName());
        startRequested = false;
        if (!syncToggle() && isVpnRunning()) {
            Fx.pulse(vpnToggle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up a background changed on another screen while this one was
        // hidden.
        loadBackground();
        applyTheme();

        // Events are only received between onStart and onStop, so this catches service changes
        // that happened while the activity was not registered.
        syncToggle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
