package com.android.carhome.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.android.carhome.R;

/**
 * The Bluetooth launch settings, stored with the other Car Home settings.
 */
public class BluetoothLaunchSettings extends PreferenceActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // the "CarHome" file, not the default shared preferences.
        getPreferenceManager().setSharedPreferencesName(Settings.PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.bt_launch_settings);
    }
}
