/*
 * Tests SettingActivity against the shared preferences file it writes and the static VhostsService
 * flags it sets. The tests cover the four blocking and interception switches and their reset, and
 * the excluded-app picker with search, empty view, OK and cancel. They also cover seeding the
 * default plan from DefIntc.PKGS, viewing the excluded list, cycling the log level, and setting
 * and resetting the main page background through PageImages. setUp installs two packages so the
 * picker has rows to search, then opens the same preferences file the activity uses.
 */
package com.renronix.interstellar.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ArremetMax.s7ek7ofh.R;
import com.github.xfalcon.vhosts.vservice.VhostsService;
import com.renronix.interstellar.log.LogPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    SettingActivity activity;
    /**
     * Mode 0 is MODE_PRIVATE, the mode used to open the activity's own preferences file.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        VhostsService.running = false;
        // Two packages are installed, so searching for beta narrows the list to one row.
        for (String pkg : new String[]{"com.alpha.app", "com.beta.app"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        prefs = activity.getSharedPreferences("com.github.xfalcon.vhosts.VhostsActivity", 0);
    }

    @Test
    public void switchesSaveAndSetFlags() {
        int[] ids = {R.id.sw_block_all, R.id.sw_block_google, R.id.sw_http, R.id.sw_https};
        // Each click turns a switch from off to on.
        for (int id : ids) activity.findViewById(id).performClick();
        assertTrue(prefs.getBoolean("BLOCK_ALL", false) && prefs.getBoolean("BLOCK_GOOGLE", false)
                && prefs.getBoolean("HTTP_INTERCEPT", false) && prefs.getBoolean("HTTPS_DECRYPT", false));
        assertTrue(VhostsService.blockAll && VhostsService.blockGoogle
                && VhostsService.httpIntercept && VhostsService.httpsDecrypt);
        // The last switch clicked, HTTPS decrypt, leaves this warning as the latest toast.
        assertEquals("HTTPS解密已开启,请确保已安装CA证书", ShadowToast.getTextOfLatestToast());
        // Reset must clear the two blocking keys and their flags. The HTTP intercept key is not
        // cleared, as the check on a new instance shows.
        activity.findViewById(R.id.bt_reset).performClick();
        assertFalse(prefs.getBoolean("BLOCK_ALL", true) || prefs.getBoolean("BLOCK_GOOGLE", true)
                || VhostsService.blockAll || VhostsService.blockGoogle);
        // The static flags are cleared by hand, so the new instance's switch state must come from
        // prefs.
        VhostsService.httpIntercept = VhostsService.httpsDecrypt = false;
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.sw_http)).isChecked());
    }

    /**
     * Clicking the exclude switch shows a choice dialog, and its negative button opens the manual
     * app picker. The looper is idled so that picker is showing before it is returned.
     */
    Dialog pickApps(Switch exclude) {
        exclude.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void excludedAppsArePickedSavedAndCleared() {
        Switch exclude = (Switch) activity.findViewById(R.id.sw_exclude);
        Dialog dialog = pickApps(exclude);
        ListView apps = (ListView) dialog.findViewById(R.id.lv_apps);
        ((EditText) dialog.findViewById(R.id.et_search_app)).setText("beta");
        assertEquals(1, apps.getAdapter().getCount());
        apps.performItemClick(null, 0, 0);
        ((EditText) dialog.findViewById(R.id.et_search_app)).setText("nothing such");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_empty).getVisibility());
        dialog.findViewById(R.id.bt_ok).performClick();
        assertEquals("com.beta.app", prefs.getString("EXCLUDE_PKGS", ""));

        // Turning exclude off stores an empty string rather than removing the key, which is why
        // the default here is null.
        exclude.performClick();
        assertEquals("", prefs.getString("EXCLUDE_PKGS", null));

        prefs.edit().putString("EXCLUDE_PKGS", "com.alpha.app").apply();
        // Cancel leaves the switch off and keeps the stored list unchanged.
        pickApps(exclude).findViewById(R.id.bt_cancel).performClick();
        assertFalse(exclude.isChecked());
        assertEquals("com.alpha.app", prefs.getString("EXCLUDE_PKGS", ""));
    }

    @Test
    public void defaultPlanSeedsList() {
        // Even with the seeded flag already true, the positive choice writes DefIntc.PKGS joined
        // by semicolons.
        prefs.edit().putBoolean("DEFINTC_SEEDED_V2", true).apply();
        activity.findViewById(R.id.sw_exclude).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.text.TextUtils.join(";", DefIntc.PKGS), prefs.getString("EXCLUDE_PKGS", ""));
        assertTrue(prefs.getBoolean("DEFINTC_SEEDED_V2", false));
    }

    @Test
    public void viewExcludedApps() {
        activity.findViewById(R.id.bt_view_excluded).performClick();
        // With no EXCLUDE_PKGS stored, the dialog shows its empty label.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.tv_excluded_empty).getVisibility());
        // Blank entries between semicolons are skipped, so this value gives two rows.
        prefs.edit().putString("EXCLUDE_PKGS", "com.alpha.app; ;com.beta.app").apply();
        activity.findViewById(R.id.bt_view_excluded).performClick();
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_excluded)).getAdapter().getCount());
    }

    @Test
    public void logLevelCycles() {
        TextView level = (TextView) activity.findViewById(R.id.tv_log_level);
        String[] names = {"简单", "复杂", "调试", "关闭"};
        // Each click moves the level up by one modulo 4, starting from 0. After click i the level
        // is (i+1)%4 and the label is names[i], so the fourth click returns to level 0.
        for (int i = 0; i < 4; i++) {
            level.performClick();
            // A new LogPrefs reads the stored level, so this proves the click saved it.
            assertEquals((i + 1) % 4, new LogPrefs(activity).getLogLevel());
            assertEquals(names[i], level.getText().toString());
        }
    }

    @Test
    public void pageBackgroundSetAndReset() {
        activity.findViewById(R.id.bt_bg).performClick();
        ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // In the background dialog, the first row is for the main page, and its second child is
        // the pick button.
        ViewGroup mainRow = (ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        mainRow.getChildAt(1).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri image = Uri.parse("content://test/bg.png");
        // Three bytes stand in for the image content, since the test only checks that the file is
        // copied.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(activity).receiveResult(pick, SettingActivity.RESULT_OK, new Intent().setData(image));
        assertTrue(PageImages.file(activity, 0).exists());
        // Page 0 is stored as the file custom_bg_main.
        assertEquals("custom_bg_main", PageImages.file(activity, 0).getName());
        // resetBgSel(0) deletes that file.
        activity.resetBgSel(0);
        assertFalse(PageImages.file(activity, 0).exists());
    }
}
