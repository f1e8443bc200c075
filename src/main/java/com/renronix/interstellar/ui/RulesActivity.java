/*
 * Lets the user swap the rules for a picked text document or go back to the built-in rules. A
 * picked document is copied into files/rules.txt and that path is saved through HostPrefs. reload
 * then calls VhostsService.loadRules, restarts a running VPN and redraws the source and rule-count
 * text. The picker opens only after a permission answer with request code 1, and it reports back
 * with request code 2.
 */
package com.renronix.interstellar.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.ArremetMax.s7ek7ofh.R;
import com.github.xfalcon.vhosts.vservice.VhostsService;
import com.renronix.interstellar.HostManager;
import com.renronix.interstellar.prefs.HostPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** 规则：选择规则文件或恢复内置规则 */
public class RulesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);
        // Page index 1 is the rules page in PageImages' table; with no saved image the layout
        // background stays.
        PageImages.apply(this, 1);
        findViewById(R.id.bt_pick).setOnClickListener(new StoragePermissionListener(this));
        findViewById(R.id.bt_reset).setOnClickListener(new RulesActionClickListener(this));
        showInfo();
    }

    void showInfo() {
        // A null path means no custom file is set, and the text then names the built-in rules.
        String path = HostPrefs.getHostPath(this);
        ((TextView) findViewById(R.id.tv_rules_info)).setText("规则来源: " + (path == null ? "内置规则" : path)
                + "\n已加载规则: " + HostManager.getRuleCount());
    }

    void openFilePicker() {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT).setType("text/plain").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Request code 2 is the one onActivityResult waits for; if no app can serve the
            // intent, a tip is shown instead.
            startActivityForResult(it, 2);
        } catch (ActivityNotFoundException e) {
            FloatTip.show(this, "未找到文件管理器");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the answer to request code 1 leads to the picker; an empty grantResults array
        // counts as a refusal.
        if (requestCode != 1) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFilePicker();
        } else {
            FloatTip.show(this, "需要存储权限才能选择规则文件");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 2 || resultCode != RESULT_OK || data == null) return;
        // Every pick is copied to the same app-private file, so a new pick overwrites the last
        // copy.
        File copy = new File(getFilesDir(), "rules.txt");
        try {
            copyUri(this, data.getData(), copy);
        } catch (Exception e) {
            FloatTip.show(this, "规则文件读取失败");
            return;
        }
        // The path is saved only after the copy succeeded; on failure the early return keeps the
        // old path and rules.
        HostPrefs.setHostPath(this, copy.getAbsolutePath());
        reload("规则已加载");
    }

    /** Reads the document whole before writing, so a failed read leaves the old file as it was. */
    static void copyUri(Context context, Uri uri, File to) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] buf = new byte[8192];
            // The loop stops when read returns 0 or -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        }
        try (OutputStream out = new FileOutputStream(to)) {
            bytes.writeTo(out);
        }
    }

    void resetRules() {
        HostPrefs.setHostPath(this, null);
        reload("已恢复内置规则");
    }

    private void reload(String tip) {
        // Order matters: the rules load first, a running VPN then restarts with them, and showInfo
        // reads the new count last.
        VhostsService.loadRules(this);
        VpnApply.restartVpnIfRunning(this);
        showInfo();
        FloatTip.show(this, tip);
    }
}
