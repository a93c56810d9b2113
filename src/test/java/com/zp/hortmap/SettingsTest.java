/*
 * Robolectric tests of the Preferences screen that the map's settings button starts for a result.
 * `open` clicks that button, keeps the started intent in `request` and builds Preferences from it.
 * `click` also simulates a tap on one entry, and `choose` then hands Preferences' result back to
 * the map, which then starts Help or Rules or shows the About box. The tests check result codes,
 * settings that the map reapplies on resume, and a language change that restarts the map.
 * `startMap`, `next` and `settle` come from AppHost.
 */
package com.zp.hortmap;

import static com.zp.hortmap.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by `open`; `choose` depends on it still holding the intent of the Preferences built in
     * the same call.
     */
    private Intent request;

    private Preferences open(HortMap map) {
        map.findViewById(R.id.settings).performClick();
        request = shadowOf(map).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Preferences.class, request).setup().get();
    }

    private Preferences click(HortMap map, String key) {
        Preferences p = open(map);
        // Calls the screen's click handler directly, with the entry found by its key, as a tap on
        // that entry would.
        p.onPreferenceTreeClick(p.getPreferenceScreen(), p.findPreference(key));
        return p;
    }

    private void choose(HortMap map, String key) {
        Preferences p = click(map, key);
        // Robolectric does not deliver results on its own, so the map acts on the chosen entry
        // only after this call.
        shadowOf(map).receiveResult(request, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The six action entries close Settings with result codes 11 to 16; a setting does not. */
    @Test
    public void entriesReturnTheirResultCodes() throws Exception {
        HortMap map = startMap().get();
        // The order pairs each key with code 11 + i, so "cats" gives 11 and "about" gives 16.
        String[] keys = {"cats", "track", "update", "help", "rules", "about"};
        for (int i = 0; i < 6; i++) {
            Preferences p = click(map, keys[i]);
            assertTrue(p.isFinishing());
            assertEquals(11 + i, shadowOf(p).getResultCode());
        }
        // The language entry opens a list dialog instead, so Settings stays open.
        assertFalse(click(map, "lang").isFinishing());
        settle();
    }

    /** Scale bar and zoom buttons follow the settings on resume. */
    @Test
    public void mapFollowsChangedSettings() throws Exception {
        ActivityController<HortMap> c = startMap();
        HortMap map = c.get();
        // The starting state is the scale bar off and the zoom buttons visible, so both changes
        // below can be seen.
        assertFalse(map.sbo.isEnabled());
        assertEquals(View.VISIBLE, map.findViewById(R.id.zoomin).getVisibility());
        Preferences p = open(map);
        // The map is paused before the boxes change, so the following resume is the point where it
        // reads the settings again.
        c.pause();
        ((CheckBoxPreference) p.findPreference("scaleBarEnable")).setChecked(true);
        ((CheckBoxPreference) p.findPreference("zoomBarEnable")).setChecked(false);
        c.resume();
        assertTrue(map.sbo.isEnabled());
        assertEquals(View.GONE, map.findViewById(R.id.zoomin).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.zoomout).getVisibility());
        settle();
    }

    /** The user picks a language in Settings: the map starts again in it, where it was. */
    private ActivityController<HortMap> pickLanguage(ActivityController<HortMap> c, int item) {
        Preferences p = open(c.get());
        // Pausing and stopping the map puts it in the state it has while Settings covers it.
        c.pause().stop();
        p.findPreference("lang").performClick(p.getPreferenceScreen());
        // Runs the main looper for 100 ms so that the language dialog is showing before its list
        // is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Item 0 is Ukrainian and item 1 is Russian, as the test below uses them.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(p.isFinishing());
        // The restart is started by Preferences, not by the map, so it is read from Preferences'
        // shadow.
        Intent restart = shadowOf(p).getNextStartedActivity();
        assertEquals(HortMap.class.getName(), restart.getComponent().getClassName());
        // The mask checks only the clear-top flag; other flags on the intent are allowed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The old map is destroyed before a new one is built from the restart intent; the caller
        // must switch to the returned controller.
        c.destroy();
        return Robolectric.buildActivity(HortMap.class, restart).setup();
    }

    /** Russian and back to Ukrainian: titles and labels follow at once; the map keeps its position. */
    @Test
    public void languageTakesEffectOnReturn() throws Exception {
        ActivityController<HortMap> c = startMap();
        MapView view = (MapView) c.get().findViewById(R.id.mapview);
        view.getController().setCenter(MarkersTest.P);
        // The centre is read back from the view instead of using P, so the comparison after the
        // restart uses the map's own value.
        IGeoPoint centre = view.getMapCenter();
        // `c` is replaced, so every check below runs against the restarted map.
        c = pickLanguage(c, 1);
        assertEquals("Родник в Музыкальной балке", c.get().rodnoverlay.getItem(0).getTitle());
        assertEquals("Настройки", c.get().getString(R.string.settings));
        assertEquals(centre, ((MapView) c.get().findViewById(R.id.mapview)).getMapCenter());
        c = pickLanguage(c, 0);
        assertEquals("Джерело в Музичній балці", c.get().rodnoverlay.getItem(0).getTitle());
        assertEquals("Налаштування", c.get().getString(R.string.settings));
        settle();
    }

    /** Help, Rules (agreed: no agree button) and the About box with version 1.3 open from Settings. */
    @Test
    public void helpRulesAndAboutFromSettings() throws Exception {
        HortMap map = startMap().get();
        choose(map, "help");
        // `choose` has handed the result back, so the map's next started activity should be Help.
        Help help = next(map, Help.class);
        assertEquals(help.getString(R.string.helptext), text(help, R.id.text));
        choose(map, "rules");
        Rules rules = next(map, Rules.class);
        assertEquals(rules.getString(R.string.rulestext), text(rules, R.id.text));
        // The agree button is hidden once the rules are agreed.
        assertEquals(View.GONE, rules.findViewById(R.id.button).getVisibility());
        choose(map, "about");
        // About is a dialog, not an activity, so it is read from the latest alert dialog instead
        // of with `next`.
        TextView about = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.aboutText);
        // Only the version text is checked, so the rest of the About text can change.
        assertTrue(about.getText().toString().contains("1.3"));
        settle();
    }
}
