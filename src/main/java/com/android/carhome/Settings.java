/*
 * Shows the Car Home preference screen, backed by the shared preferences named "CarHome", and
 * turns a click on the entry keyed "settings.system_settings" into a launch of the system Settings
 * screen; every other click gets the default handling.
 */
package com.android.carhome;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Modifies preferences for Car Home application.
 */
public class Settings extends PreferenceActivity {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager preferenceManager = getPreferenceManager();

        // Set before the XML is inflated, so the preferences read and write the "CarHome" file
        // instead of the default one.
        preferenceManager.setSharedPreferencesName("CarHome");

        addPreferencesFromResource(R.xml.settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean result = false;
        if ("settings.system_settings".equals(preference.getKey())) {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            startActivity(intent);
            result = true;
        } else {
            // Returns whatever the default handling reports.
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return result;
    }
}
