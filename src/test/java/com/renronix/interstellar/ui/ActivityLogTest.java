/*
 * Tests the activity-log screen, which reads static state in LogStore, HostManager and DnsFilter.
 * The tests check three things: a filtered DNS query shows in the list and opens a detail dialog,
 * export lets the user pick a session and writes it through a create-document result, and the
 * auto-roll switch keeps its value in a new activity instance. setUp clears that static state and
 * loads a one-rule filter, so each test starts from the same point.
 */
package com.renronix.interstellar.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Switch;

import com.ArremetMax.s7ek7ofh.R;
import com.renronix.interstellar.HostManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.Type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.vpn.dns.DnsFilter;
import app.vpn.dns.Packets;

@RunWith(RobolectricTestRunner.class)
public class ActivityLogTest {
    @Before
    public void setUp() {
        // The sessions and starts are static, so entries from an earlier test would otherwise
        // remain.
        LogStore.sessions.clear();
        LogStore.starts.clear();
        HostManager.mon = false;
        DnsFilter.loadRules(new ByteArrayInputStream("ads.example.com\n".getBytes()));
    }

    @Test
    public void filteredQueriesAreListedWithDetail() throws Exception {
        // The query is logged before the activity exists, so the list must show it as soon as the
        // activity is created.
        Packets.filter("ads.example.com", Type.A);
        ActivityLogActivity activity = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(R.id.lv_log);
        assertEquals(1, list.getAdapter().getCount());
        // The item click uses a null view at position 0. The detail text numbers entries from 1
        // and holds the type and target lines.
        list.performItemClick(null, 0, 0);
        String detail = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(detail, detail.startsWith("序号: 1") && detail.contains("类型: 拦截\n目标: ads.example.com"));
    }

    @Test
    public void exportWritesChosenSession() throws Exception {
        ActivityLogActivity activity = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        // With no sessions yet, export shows a toast and no chooser.
        activity.findViewById(R.id.bt_export).performClick();
        assertEquals("暂无记录", ShadowToast.getTextOfLatestToast());

        LogStore.newSession();
        LogStore.add(0, "1.2.3.4:80");
        LogStore.newSession();
        Packets.filter("www.example.org", Type.A);
        activity.findViewById(R.id.bt_export).performClick();
        AlertDialog sessions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, sessions.getListView().getCount());
        // Picking row 1 selects the second session.
        shadowOf(sessions).clickOnItem(1);
        Intent saveAs = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saveAs.getAction());
        Uri doc = Uri.parse("content://test/log.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The output stream is registered for the URI before the result arrives, so the activity's
        // write lands in the byte buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(doc, written);
        shadowOf(activity).receiveResult(saveAs, ActivityLogActivity.RESULT_OK, new Intent().setData(doc));
        // The whole file must equal session 1's first entry plus a newline, so that session holds
        // only the query logged after the second newSession.
        assertEquals(LogStore.session(1)[0] + "\n", written.toString("UTF-8"));
        assertTrue(written.toString("UTF-8").contains("未匹配 | www.example.org"));
    }

    @Test
    public void autoRollIsSavedAndRestored() {
        ActivityLogActivity activity = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        Switch roll = (Switch) activity.findViewById(R.id.sw_roll);
        // The switch is flipped from whatever it starts as, so the check does not depend on its
        // default.
        roll.setChecked(!roll.isChecked());
        boolean saved = roll.isChecked();
        // A fresh instance must read the saved state back.
        ActivityLogActivity again = Robolectric.buildActivity(ActivityLogActivity.class).setup().get();
        assertEquals(saved, ((Switch) again.findViewById(R.id.sw_roll)).isChecked());
    }
}
