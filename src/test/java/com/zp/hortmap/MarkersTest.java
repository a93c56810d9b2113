/*
 * Checks HortMap's user-marker overlay umo. Long-press menu entries add, edit and remove a marker,
 * and the markers are written to hortmap/usermarks/usermarks.gpx on pause and come back on a new
 * start. The markers preference decides on resume whether umo is on the map.
 */
package com.zp.hortmap;

import static com.zp.hortmap.AppHost.ok;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MarkersTest {
    /**
     * Given in millionths of a degree, this is 47.83, 35.10, the spot every menu press uses.
     */
    static final GeoPoint P = new GeoPoint(47830000, 35100000);

    private static void menu(HortMap map, int item) {
        // Holds for 1000 ms at P, then clicks an entry of the dialog that opens: 0 adds or edits,
        // 1 removes.
        AppHost.press(map, P, 1000);
        shadowOf(getLatestAlertDialog()).clickOnItem(item);
    }

    private static void fill(String title, String descr) {
        AlertDialog d = getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.title)).setText(title);
        ((EditText) d.findViewById(R.id.description)).setText(descr);
        ok(d);
    }

    private static boolean shown(HortMap map) {
        return ((MapView) map.findViewById(R.id.mapview)).getOverlays().contains(map.umo);
    }

    private static void markers(boolean on) {
        // commit() writes synchronously, so the next pause or resume already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("markers", on).commit();
    }

    private static String saved() throws Exception {
        return new String(Files.readAllBytes(AppHost.storage("hortmap/usermarks/usermarks.gpx").toPath()), "UTF-8");
    }

    /** Add a marker, it is saved on pause, loaded on a new start, edited, removed and gone from the file. */
    @Test
    public void markerLifecycle() throws Exception {
        ActivityController<HortMap> c = AppHost.startMap();
        HortMap map = c.get();
        menu(map, 0);
        fill("Camp", "Tents");
        assertTrue(shown(map));
        assertEquals("Camp", map.umo.getItem(0).getTitle());
        GeoPoint point = map.umo.getItem(0).getPoint();
        // The setting is turned on before the pause that saves.
        markers(true);
        c.pause();
        assertTrue(saved().contains("Camp"));
        c.stop().destroy();

        c = Robolectric.buildActivity(HortMap.class).setup();
        map = c.get();
        assertTrue(shown(map));
        ExtendedOverlayItem m = map.umo.getItem(0);
        assertEquals("Camp", m.getTitle());
        assertEquals("Tents", m.getDescription());
        assertEquals(point, m.getPoint());

        // Pressing the same point again edits the loaded marker instead of adding one, since a
        // single removal later leaves umo empty.
        menu(map, 0);
        fill("Fire", "Wood");
        assertEquals("Fire", map.umo.getItem(0).getTitle());
        assertEquals("Wood", map.umo.getItem(0).getDescription());
        menu(map, 1);
        ok(getLatestAlertDialog());
        assertEquals(0, map.umo.size());
        c.pause();
        // Both titles must be gone, so the removal rewrote the file.
        assertFalse(saved().contains("Fire"));
        assertFalse(saved().contains("Camp"));
    }

    /** The markers setting shows and hides the user's markers on resume. */
    @Test
    public void markersSetting() throws Exception {
        ActivityController<HortMap> c = AppHost.startMap();
        menu(c.get(), 0);
        fill("Camp", "");
        markers(false);
        // Pause then resume, because the setting takes effect on resume.
        c.pause().resume();
        assertFalse(shown(c.get()));
        markers(true);
        c.pause().resume();
        assertTrue(shown(c.get()));
    }
}
