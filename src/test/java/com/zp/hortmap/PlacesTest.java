/*
 * Checks HortMap's place categories: one marker overlay per category, the bubble a tap opens, the
 * category chooser and its saved choice, and the changing markers file
 * hortmap/data/placemarks_ua.xml with its download, refresh and age rule. The settings helper
 * plays the Preferences activity's result back into the map: code 11 opens the category chooser
 * and code 13 refreshes the changing markers.
 */
package com.zp.hortmap;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    /** A tap on a marker opens its bubble; unticking a category in the chooser hides it, and the choice survives a restart. */
    @Test
    public void categoriesBubbleAndChooser() throws Exception {
        ActivityController<HortMap> c = AppHost.startMap();
        HortMap map = c.get();
        MapView v = map.findViewById(R.id.mapview);
        GeoPoint rock = map.rocksoverlay.getItem(0).getPoint();
        // Taps for 50 ms at 200 millionths of a degree north of the first rock's point, and that
        // rock's bubble must open.
        AppHost.press(map, new GeoPoint(rock.getLatitudeE6() + 200, rock.getLongitudeE6()), 50);
        assertEquals("Скелі Думні", ((TextView) v.findViewById(R.id.bubble_title)).getText().toString());
        AlertDialog d = settings(map, 11);
        d.findViewById(R.id.RockBox).performClick();
        d.getButton(BUTTON_POSITIVE).performClick();
        AppHost.idle(50);
        assertFalse(v.getOverlays().contains(map.rocksoverlay));
        // Full teardown, so the new activity can get the choice only from the "cats" preferences,
        // where rock is false.
        c.pause().stop().destroy();
        map = Robolectric.buildActivity(HortMap.class).setup().get();
        assertFalse(map.getSharedPreferences("cats", 0).getBoolean("rock", true));
        v = map.findViewById(R.id.mapview);
        assertFalse(v.getOverlays().contains(map.rocksoverlay));
        // Another category's overlay is still shown, so only the unticked one stays off.
        assertTrue(v.getOverlays().contains(map.baloverlay));
    }

    /** Chooser rules: a group box ticks its members; unticking a member unticks its group and All; all members ticked tick the group. */
    @Test
    public void groupBoxRules() throws Exception {
        AlertDialog d = settings(AppHost.startMap().get(), 11);
        CheckBox all = box(d, R.id.AllBox), nat = box(d, R.id.NatureBox), rock = box(d, R.id.RockBox),
                hist = box(d, R.id.HistoryBox), war = box(d, R.id.WarBox), cult = box(d, R.id.CultBox);
        // At first every box is ticked.
        assertTrue(all.isChecked() && nat.isChecked() && hist.isChecked());
        // Unticking rock unticks its group Nature and All. Ticking Nature afterwards ticks its
        // members rock and Bal, and All again.
        rock.performClick();
        assertFalse(nat.isChecked() || all.isChecked());
        nat.performClick();
        assertTrue(rock.isChecked() && box(d, R.id.BalBox).isChecked() && all.isChecked());
        // Unticking History unticks War and Cult. Ticking War back alone leaves History unticked
        // until Cult completes the group.
        hist.performClick();
        assertFalse(war.isChecked() || cult.isChecked() || all.isChecked());
        war.performClick();
        assertFalse(hist.isChecked());
        cult.performClick();
        assertTrue(hist.isChecked() && all.isChecked());
    }

    /** Each language's placemarks put every place in exactly one category overlay, and none is empty. */
    @Test
    public void familiesByLanguage() throws Exception {
        AppHost.installed();
        for (String lang : new String[] {"uk", "ru"}) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lang", lang).commit();
            HortMap m = Robolectric.buildActivity(HortMap.class).setup().get();
            // n counts the items of each overlay and seen collects their union. Equal sizes mean
            // no place is in two overlays, and the empty check covers each of the ten overlays.
            Set<Object> seen = new HashSet<>();
            int n = 0;
            for (ItemizedIconOverlay<?> o : new ItemizedIconOverlay<?>[] {m.rocksoverlay, m.baloverlay, m.beachoverlay, m.rodnoverlay,
                    m.staroverlay, m.goroverlay, m.curoverlay, m.cultoverlay, m.recreationoverlay, m.hoteloverlay}) {
                Set<Object> s = new HashSet<>();
                for (int i = 0; i < o.size(); i++) s.add(o.getItem(i));
                assertFalse(s.isEmpty());
                n += s.size();
                seen.addAll(s);
            }
            assertEquals(n, seen.size());
            // The first rock's title tells the two language files apart.
            assertEquals(lang.equals("ru") ? "Скалы Думные" : "Скелі Думні", m.rocksoverlay.getItem(0).getTitle());
        }
    }

    /** A first start downloads the changing markers into hortmap/data and loads them; Settings refreshes them. */
    @Test
    public void changingMarkersDownloaded() throws Exception {
        HortMap map = AppHost.startMap().get();
        File f = AppHost.storage("hortmap/data/placemarks_ua.xml");
        loaded(map, f);
        // The file and the transport markers are removed, so the refresh under code 13 must
        // download and load them again.
        f.delete();
        map.transportoverlay.removeAllItems();
        settings(map, 13);
        assertEquals(map.getString(R.string.markersloaded), getTextOfLatestToast());
        loaded(map, f);
    }

    /** Offline, the refresh says "no connection" and loads the file already in hortmap/data, passing over a marker whose icon the app lacks. */
    @Test
    public void offlineRefreshLoadsExistingFile() throws Exception {
        AppHost.installed();
        // The device is offline from the very start, before the map is built.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity")).setActiveNetworkInfo(null);
        HortMap map = Robolectric.buildActivity(HortMap.class).setup().get();
        // Written after start-up, so only the refresh loads it. One of its two markers has no icon
        // in the app, hence size 1.
        oneBusStop(AppHost.storage("hortmap/data/placemarks_ua.xml"));
        settings(map, 13);
        assertEquals(map.getString(R.string.noconnection), getTextOfLatestToast());
        assertEquals(1, map.transportoverlay.size());
    }

    /** At start a marker file younger than two weeks is loaded as it is; an older one is downloaded anew. */
    @Test
    public void markerFileAge() throws Exception {
        AppHost.installed();
        File f = AppHost.storage("hortmap/data/placemarks_ua.xml");
        f.getParentFile().mkdirs();
        // Age 0 is fresh and must be loaded as written, giving one usable marker. 15 days is past
        // two weeks, so the file is downloaded anew and six transport markers appear.
        for (long age : new long[] {0, 15 * 86400000L}) {
            oneBusStop(f);
            f.setLastModified(System.currentTimeMillis() - age);
            HortMap m = Robolectric.buildActivity(HortMap.class).setup().get();
            // Waits up to 60 times 50 ms for the download; a fresh file never reaches six, so that
            // case waits the full time.
            for (int i = 0; i < 60 && m.transportoverlay.size() < 6; i++) AppHost.idle(50);
            assertEquals(age == 0 ? 1 : 6, m.transportoverlay.size());
        }
    }

    private static void loaded(HortMap map, File f) throws Exception {
        // Waits up to 100 times 50 ms for the background load, then checks the counts the
        // downloaded file gives: 6 transport, 1 shop, 2 trash.
        for (int i = 0; i < 100 && map.transportoverlay.size() == 0; i++) AppHost.idle(50);
        assertTrue(f.exists());
        assertEquals(6, map.transportoverlay.size());
        assertEquals(1, map.shopoverlay.size());
        assertEquals(2, map.trashoverlay.size());
    }

    private static void oneBusStop(File f) throws Exception {
        // Two markers at the same point, bus and bus_night, with empty descriptions.
        Files.write(f.toPath(), ("<markers><marker title='a' descr='' lat='47.84' lon='35.1' mark='bus' img='bus' subdescr=''/>"
                + "<marker title='b' descr='' lat='47.84' lon='35.1' mark='bus_night' img='bus_night' subdescr=''/></markers>").getBytes());
    }

    private static CheckBox box(AlertDialog d, int id) {
        return d.findViewById(id);
    }

    private static AlertDialog settings(HortMap map, int code) {
        map.findViewById(R.id.settings).performClick();
        // Settings must start Preferences for a result. The given code is then returned as the
        // result code with an empty intent, and the latest dialog is returned, or null if none
        // opened.
        Intent i = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Preferences.class.getName(), i.getComponent().getClassName());
        shadowOf(map).receiveResult(i, code, new Intent());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
