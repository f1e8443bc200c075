/*
 * Tests RulesActivity's custom rules file. Picking a document copies it to rules.txt in the app's
 * files directory, stores that path in HostPrefs and loads its rules into the packet filter. Reset
 * clears the path and brings back the built-in rules. When the storage permission is refused, a
 * toast appears and no picker opens. setUp clears static VhostsService flags and then builds the
 * activity.
 */
package com.renronix.interstellar.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ArremetMax.s7ek7ofh.R;
import com.github.xfalcon.vhosts.vservice.VhostsService;
import com.renronix.interstellar.prefs.HostPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.Type;

import java.io.ByteArrayInputStream;
import java.io.File;

import app.vpn.dns.Packets;

@RunWith(RobolectricTestRunner.class)
public class RulesActivityTest {
    RulesActivity activity;

    @Before
    public void setUp() {
        // These flags are static, so values left by other tests would carry over.
        VhostsService.running = false;
        VhostsService.blockGoogle = false;
        activity = Robolectric.buildActivity(RulesActivity.class).setup().get();
    }

    @Test
    public void pickedFileLoadsAndResetDropsIt() throws Exception {
        // With the permission granted, the pick button starts the document picker at once.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.findViewById(R.id.bt_pick).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri doc = Uri.parse("content://test/rules.txt");
        // The content resolver serves this one-rule text for the URI that the picker result
        // carries.
        shadowOf(activity.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("0.0.0.0 picked.example.com\n".getBytes()));
        shadowOf(activity).receiveResult(pick, RulesActivity.RESULT_OK, new Intent().setData(doc));

        // The stored path points to the copy in the files directory, not to the content URI.
        assertEquals(new File(activity.getFilesDir(), "rules.txt").getPath(), HostPrefs.getHostPath(activity));
        assertTrue(Packets.filter("www.picked.example.com", Type.A));
        assertTrue(((TextView) activity.findViewById(R.id.tv_rules_info)).getText().toString().contains("已加载规则: 1"));

        activity.findViewById(R.id.bt_reset).performClick();
        assertNull(HostPrefs.getHostPath(activity));
        // After reset the same subdomain no longer matches.
        assertFalse(Packets.filter("www.picked.example.com", Type.A));
        assertEquals("已恢复内置规则", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionOpensNoPicker() {
        shadowOf(activity.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.findViewById(R.id.bt_pick).performClick();
        // Request code 1 must match the code passed to onRequestPermissionsResult below.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Any activity already started is drained, so the null check below sees only what the
        // denied result starts.
        shadowOf(activity).getNextStartedActivity();
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{-1});
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("需要存储权限才能选择规则文件", ShadowToast.getTextOfLatestToast());
    }
}
