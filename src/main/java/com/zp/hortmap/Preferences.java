/*
 * Shows the settings from the preferences XML and turns six keyed entries into commands for the
 * map. A click on one of them sets a result code taken from its place in the key list and closes
 * the screen. Preference changes are heard only between onResume and onPause, and a change of
 * "lang" reopens HortMap.
 */
package com.zp.hortmap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.Arrays;

/**
 * Settings screen. The action items close it with result codes 11 to 16, which HortMap handles
 * in onActivityResult. HortMap applies the language in onCreate, so a change of it starts the map again.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the listener never outlives the visible
        // screen.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("lang".equals(key)) {
            // CLEAR_TOP removes the activities above an existing HortMap on the stack, and this
            // one is finished as well.
            startActivity(new Intent(this, HortMap.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The list position becomes the code: "cats" gives 11 and "about" gives 16; any other key
        // gives -1 and only gets the normal handling.
        int i = Arrays.asList("cats", "track", "update", "help", "rules", "about").indexOf(preference.getKey());
        if (i >= 0) {
            setResult(11 + i, new Intent());
            finish();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
