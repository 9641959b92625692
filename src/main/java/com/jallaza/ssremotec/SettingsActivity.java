package com.jallaza.ssremotec;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings kept in the default shared preferences: "prefkey_easyoff" (read by the volume
 * fragments) and an entry that opens LicenseActivity.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
