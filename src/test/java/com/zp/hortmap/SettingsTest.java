package com.zp.hortmap;

import static com.zp.hortmap.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Intent request;

    private Preferences open(HortMap map) {
        map.findViewById(R.id.settings).performClick();
        request = shadowOf(map).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Preferences.class, request).setup().get();
    }

    private Preferences click(HortMap map, String key) {
        Preferences p = open(map);
        p.onPreferenceTreeClick(p.getPreferenceScreen(), p.findPreference(key));
        return p;
    }

    private void choose(HortMap map, String key) {
        Preferences p = click(map, key);
        shadowOf(map).receiveResult(request, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The six action entries close Settings with result codes 11 to 16; a setting does not. */
    @Test
    public void entriesReturnTheirResultCodes() throws Exception {
        HortMap map = startMap().get();
        String[] keys = {"cats", "track", "update", "help", "rules", "about"};
        for (int i = 0; i < 6; i++) {
            Preferences p = click(map, keys[i]);
            assertTrue(p.isFinishing());
            assertEquals(11 + i, shadowOf(p).getResultCode());
        }
        assertFalse(click(map, "lang").isFinishing());
        settle();
    }

    /** Scale bar and zoom buttons follow the settings on resume; lang=ru gives Russian after a restart. */
    @Test
    public void mapFollowsChangedSettings() throws Exception {
        ActivityController<HortMap> c = startMap();
        HortMap map = c.get();
        assertFalse(map.sbo.isEnabled());
        assertEquals(View.VISIBLE, map.findViewById(R.id.zoomin).getVisibility());
        Preferences p = open(map);
        c.pause();
        ((CheckBoxPreference) p.findPreference("scaleBarEnable")).setChecked(true);
        ((CheckBoxPreference) p.findPreference("zoomBarEnable")).setChecked(false);
        ((ListPreference) p.findPreference("lang")).setValue("ru");
        c.resume();
        assertTrue(map.sbo.isEnabled());
        assertEquals(View.GONE, map.findViewById(R.id.zoomin).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.zoomout).getVisibility());
        c.pause().stop().destroy();
        HortMap ru = Robolectric.buildActivity(HortMap.class).setup().get();
        assertEquals("Родник в Музыкальной балке", ru.rodnoverlay.getItem(0).getTitle());
        assertEquals("Настройки", ru.getString(R.string.settings));
        settle();
    }

    /** Help, Rules (agreed: no agree button) and the About box with version 1.3 open from Settings. */
    @Test
    public void helpRulesAndAboutFromSettings() throws Exception {
        HortMap map = startMap().get();
        choose(map, "help");
        Help help = next(map, Help.class);
        assertEquals(help.getString(R.string.helptext), text(help, R.id.text));
        choose(map, "rules");
        Rules rules = next(map, Rules.class);
        assertEquals(rules.getString(R.string.rulestext), text(rules, R.id.text));
        assertEquals(View.GONE, rules.findViewById(R.id.button).getVisibility());
        choose(map, "about");
        TextView about = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.aboutText);
        assertTrue(about.getText().toString().contains("1.3"));
        settle();
    }
}
