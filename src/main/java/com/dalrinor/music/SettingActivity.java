/*
 * Shows one switch for downloads, starting from AppSettings.downloadEnabled. Each flip writes the
 * value under KEY_DOWNLOAD and also sets the static flag, so the running app follows it at once.
 */
package com.dalrinor.music;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.dalrinor.utils.AppSettings;

/**
 * One switch: downloads on or off, kept in the settings and followed by AppSettings.downloadEnabled.
 */
public class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        SwitchCompat downloadSwitch = findViewById(R.id.sw_download);
        downloadSwitch.setChecked(AppSettings.downloadEnabled);
        downloadSwitch.setOnCheckedChangeListener((view, checked) -> {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(AppSettings.KEY_DOWNLOAD, checked).apply();
            // apply writes in the background; the static flag is what the rest of the app reads
            // now.
            AppSettings.downloadEnabled = checked;
        });
    }
}
