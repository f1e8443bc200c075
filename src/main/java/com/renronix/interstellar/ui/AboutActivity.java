/*
 * About screen, showing the app's label and its version name.
 */
package com.renronix.interstellar.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.ArremetMax.s7ek7ofh.R;

/** 关于 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        PageImages.apply(this, 4);
        // The version stays empty if the package lookup fails, so the text then ends after "版本 ".
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        ((TextView) findViewById(R.id.tv_about)).setText(getApplicationInfo().loadLabel(getPackageManager()) + "\n版本 " + version);
    }
}
