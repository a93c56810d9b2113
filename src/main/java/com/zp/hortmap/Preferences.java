package com.zp.hortmap;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.Arrays;

/**
 * Settings screen. The action items close it with result codes 11 to 16, which HortMap handles
 * in onActivityResult.
 */
public class Preferences extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        int i = Arrays.asList("cats", "track", "update", "help", "rules", "about").indexOf(preference.getKey());
        if (i >= 0) {
            setResult(11 + i, new Intent());
            finish();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
