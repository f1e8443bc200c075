/*
 * Button handler in RulesActivity that opens the file picker once external-storage write
 * permission is granted. Otherwise it asks for that permission, and Android delivers the outcome
 * to the activity's onRequestPermissionsResult with request code 1.
 */
package com.renronix.interstellar.ui;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;

class StoragePermissionListener implements View.OnClickListener {

    StoragePermissionListener(RulesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Without write permission it requests it with code 1, and this tap does not open the
        // picker.
        if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        } else {
            activity.openFilePicker();
        }
    }
    final RulesActivity activity;
}
