/*
 * Tests HortMap's GPX track display, its file dialog and routing. Tracks are written as GPX files
 * under hortmap/ with GPXParser, and the file dialog opens when Settings result 12 comes back.
 * Routes begin with long presses that offer route-from and route-to items, then a route type.
 * After that the map draws the road as an overlay and toasts its length and time.
 */
package com.zp.hortmap;

import static com.zp.hortmap.AppHost.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.DashPathEffect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    private HortMap map;

    /**
     * Writes one track of three points 0.001° apart in latitude, going north from lat, at
     * longitude 35.1, marked as made by another creator.
     */
    private static void gpx(String path, double lat) throws Exception {
        GPX g = new GPX();
        g.setCreator("other");
        Track t = new Track();
        ArrayList<Waypoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Waypoint w = new Waypoint();
            w.setLatitude(lat + i / 1000.0);
            w.setLongitude(35.1);
            points.add(w);
        }
        t.setTrackPoints(points);
        g.addTrack(t);
        File f = storage(path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            new GPXParser().writeGPX(g, out);
        }
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<CharSequence> items() {
        return asList(shadowOf(dialog()).getItems());
    }

    /**
     * Clicks the listed entry and idles 600 ms so the choice's work finishes. indexOf gives -1 for
     * an entry that is not listed.
     */
    private void pick(Object item) throws Exception {
        shadowOf(dialog()).clickOnItem(items().indexOf(item));
        idle(600);
    }

    private void openTrackDialog() {
        map.findViewById(R.id.settings).performClick();
        // Plays the Settings activity back with result code 12 and an empty intent.
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivity(), 12, new Intent());
    }

    private List<?> overlays() {
        return ((MapView) map.findViewById(R.id.mapview)).getOverlays();
    }

    private void back() {
        // Delivers the back key's up event straight to the activity.
        map.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private String str(int id) {
        return map.getString(id);
    }

    /** Settings result 12 opens the file dialog on hortmap/; a picked GPX on the island is drawn, by the main thread; back removes it. */
    @Test
    public void showTrack() throws Exception {
        map = startMap().get();
        gpx("hortmap/walk.gpx", 47.82);
        openTrackDialog();
        assertEquals(storage("hortmap").getPath(), shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(items().indexOf("walk.gpx"));
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits up to 100 times 50 ms for AsyncTask's pool to go idle. gpxtrack must still be null
        // then, so the overlay is set only on the main thread, which idle runs next.
        for (int i = 0; i < 100 && tasks.getActiveCount() + tasks.getQueue().size() > 0; i++) Thread.sleep(50);
        assertNull(map.gpxtrack);
        idle(600);
        assertTrue(overlays().contains(map.gpxtrack));
        // No toast means the track was accepted.
        assertNull(getTextOfLatestToast());
        back();
        assertFalse(overlays().contains(map.gpxtrack));
        assertEquals(str(R.string.trackclear), getTextOfLatestToast());
    }

    /** The file dialog lists "..", folders and only .gpx files, opens a picked folder; another creator's track off the island is refused. */
    @Test
    public void fileDialogAndWrongTrack() throws Exception {
        map = startMap().get();
        gpx("hortmap/far/kyiv.gpx", 50.45);
        storage("hortmap/notes.txt").createNewFile();
        openTrackDialog();
        assertEquals("..", items().get(0));
        assertTrue(items().contains("far"));
        assertFalse(items().contains("notes.txt"));
        // Files other than .gpx are left out of the listing.
        assertFalse(items().contains("Hortica.gemf"));
        pick("far");
        // The folder's listing replaces the old one and starts with "..".
        assertEquals(asList("..", "kyiv.gpx"), items());
        pick("kyiv.gpx");
        // Another creator's track at latitude 50.45 is refused with the wrongtrack toast, and
        // nothing is drawn.
        assertEquals(str(R.string.wrongtrack), getTextOfLatestToast());
        assertNull(map.gpxtrack);
    }

    /** Route from A to B by car, then by bike (dashed); the toast gives length and time in the app's words; back clears it. */
    @Test
    public void route() throws Exception {
        map = startMap().get();
        map.longPressHelper(new GeoPoint(47.80, 35.08));
        // The first press sets the start point A.
        pick(str(R.string.routefrom));
        GeoPoint b = new GeoPoint(47.84, 35.12);
        map.longPressHelper(b);
        pick(str(R.string.routeto));
        assertEquals(str(R.string.routetype), shadowOf(dialog()).getTitle());
        pick(str(R.string.car));
        settle();
        assertTrue(overlays().contains(map.route));
        // A car route is drawn as a solid line with no path effect.
        assertNull(map.route.getPaint().getPathEffect());
        assertEquals("Відстань: 5.4 км, 8 хв в дорозі", getTextOfLatestToast());
        // Only the end is set again, so A stays the start for the bike route.
        map.longPressHelper(b);
        pick(str(R.string.routeto));
        pick(str(R.string.bicycle));
        settle();
        assertTrue(map.route.getPaint().getPathEffect() instanceof DashPathEffect);
        Object line = map.route;
        back();
        assertEquals(str(R.string.routeclear), getTextOfLatestToast());
        assertFalse(overlays().contains(line));
    }

    /** A routing request the service refuses gives status 2 and the "route failed" toast. */
    @Test
    public void routeFail() throws Exception {
        map = startMap().get();
        // A real request with key k and a single point, which the test expects to come back with
        // status 2. updateUIWithRoad then turns that into the routefail toast.
        Road road = new GraphHopperRoadManager("k").getRoad(new ArrayList<>(asList(new GeoPoint(47.8, 35.1))));
        assertEquals(2, road.mStatus);
        map.updateUIWithRoad(road);
        assertTrue(ShadowToast.showedToast(str(R.string.routefail)));
    }

    /** Route text words: km, hours and minutes; metres and seconds. */
    @Test
    public void routeWords() throws Exception {
        map = startMap().get();
        // Road keeps length in km and duration in seconds. 12.3 km with 3900 s reads as 1 h 5 min.
        // 0.85 km is under one km and shows as 850 m, and 40 s is under a minute and shows in
        // seconds.
        Object[][] cases = {{12.3, 3900.0, "Відстань: 12.3 км, 1 год 5 хв в дорозі"}, {0.85, 40.0, "Відстань: 850 м, 40 с в дорозі"}};
        for (Object[] c : cases) {
            Road road = new Road();
            road.mLength = (Double) c[0];
            road.mDuration = (Double) c[1];
            map.updateUIWithRoad(road);
            assertEquals(c[2], getTextOfLatestToast());
        }
    }
}
