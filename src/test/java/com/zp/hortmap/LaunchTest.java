/*
 * Runs HortMap's start-up screens and main map under Robolectric. The first test follows a fresh
 * install through Rules, the permission request and the archive download to the map. The others
 * start from a prepared map, or from a short archive, and check view restore, the offline download
 * refusal, the button row's wrapping, crash logging and analytics. Files the tests read are in
 * external storage under hortmap/.
 */
package com.zp.hortmap;

import static com.zp.hortmap.AppHost.*;
import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.BoundedMapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The cast fails with ClassCastException if R.id.mapview is not a BoundedMapView.
     */
    private static BoundedMapView view(Activity a) {
        return (BoundedMapView) a.findViewById(R.id.mapview);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** First start: rules, permissions (refused, then granted), map download, then the offline map at its default view with archive tiles. */
    @Test
    public void firstStartLeadsThroughRulesAndDownloadToTheMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted before the first activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HortMap first = Robolectric.buildActivity(HortMap.class).setup().get();
        // With nothing agreed yet, the launcher activity is expected to finish at once.
        assertTrue(first.isFinishing());
        Rules rules = next(first, Rules.class);
        click(rules, R.id.button);
        assertTrue(app.getSharedPreferences("rules", 0).getBoolean("agree", false));
        String[] asked = {WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION};
        assertArrayEquals(asked, shadowOf(rules).getLastRequestedPermission().requestedPermissions);
        // -1 is PackageManager.PERMISSION_DENIED for both permissions, and a refusal must leave
        // Rules open with the needpermissions toast.
        rules.onRequestPermissionsResult(1, asked, new int[]{-1, -1});
        assertEquals(rules.getString(R.string.needpermissions), ShadowToast.getTextOfLatestToast());
        assertFalse(rules.isFinishing());
        // The shadow grant comes first, so the app's own permission checks agree with the all-zero
        // PERMISSION_GRANTED result passed next.
        shadowOf(app).grantPermissions(asked);
        rules.onRequestPermissionsResult(1, asked, new int[2]);
        assertTrue(rules.isFinishing());
        HortMap noMap = next(rules, HortMap.class);
        assertTrue(noMap.isFinishing());
        MapChecker checker = next(noMap, MapChecker.class);
        click(checker, R.id.button);
        // This is a real download. It polls in 50 ms steps for at most 1200 rounds, about 60
        // seconds, until MapChecker finishes, and the size check below tells a finished download
        // from a timeout.
        for (int i = 0; i < 1200 && !checker.isFinishing(); i++) idle(50);
        assertTrue(storage("hortmap/Hortica.gemf").length() >= 28000000);
        HortMap map = next(checker, HortMap.class);
        assertFalse(map.isFinishing());
        BoundedMapView v = view(map);
        // The default view is zoom 15 centred on 47.841035, 35.070182, within 50 millionths of a
        // degree.
        assertEquals(15, v.getZoomLevel());
        assertEquals(47841035, v.getMapCenter().getLatitudeE6(), 50);
        assertEquals(35070182, v.getMapCenter().getLongitudeE6(), 50);
        Object tile = null;
        // Polls tile zoom 15, x 19576, y 11412 up to 40 times, 50 ms apart, because osmdroid's
        // provider returns null until that tile has been loaded.
        for (int i = 0; i < 40 && tile == null; i++, idle(50)) tile = v.getTileProvider().getMapTile(new MapTile(15, 19576, 11412));
        assertNotNull(tile);
        settle();
    }

    /** A drag scrolls the map; the centre and zoom are restored when it is left and started again. */
    @Test
    public void mapRestoresCentreAndZoom() throws Exception {
        ActivityController<HortMap> c = startMap();
        BoundedMapView v = view(c.get());
        draw(c.get());
        IGeoPoint before = v.getMapCenter();
        long t = SystemClock.uptimeMillis();
        // The finger goes from (200,300) to (100,200) in ten 10-pixel steps 20 ms apart. Pulling
        // the content up and left moves the centre east and south, so longitude rises and latitude
        // falls.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 200 - 10 * i, 300 - 10 * i, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 200, 0));
        IGeoPoint dragged = v.getMapCenter();
        assertTrue(dragged.getLongitudeE6() > before.getLongitudeE6() && dragged.getLatitudeE6() < before.getLatitudeE6());
        v.getController().setZoom(13);
        IGeoPoint left = v.getMapCenter();
        // Full teardown, so the new activity can take centre and zoom only from what was stored,
        // checked within 100 millionths of a degree.
        c.pause().stop().destroy();
        v = view(Robolectric.buildActivity(HortMap.class).setup().get());
        assertEquals(13, v.getZoomLevel());
        assertEquals(left.getLatitudeE6(), v.getMapCenter().getLatitudeE6(), 100);
        assertEquals(left.getLongitudeE6(), v.getMapCenter().getLongitudeE6(), 100);
        settle();
    }

    /** A short archive sends the map to MapChecker; offline the download says so and stays. */
    @Test
    public void shortArchiveAndNoConnection() throws Exception {
        installed();
        File gemf = storage("hortmap/Hortica.gemf");
        gemf.delete();
        // 1000 zero bytes is far short of a whole archive, so HortMap is expected to hand over to
        // MapChecker.
        Files.write(gemf.toPath(), new byte[1000]);
        HortMap map = Robolectric.buildActivity(HortMap.class).setup().get();
        assertTrue(map.isFinishing());
        MapChecker checker = next(map, MapChecker.class);
        // A null active network makes the device look offline when the button is pressed.
        shadowOf((ConnectivityManager) checker.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(checker, R.id.button);
        idle(500);
        assertEquals(checker.getString(R.string.noconnection), ShadowToast.getTextOfLatestToast());
        assertFalse(checker.isFinishing());
        assertEquals(1000, gemf.length());
    }

    /** The button row gives a fixed-size child wider than the row a row of its own and wraps the next child below it. */
    @Test
    public void buttonRowWrapsAWideChild() {
        Context c = RuntimeEnvironment.getApplication();
        FlowLayout row = new FlowLayout(c, null);
        View wide = new View(c), small = new View(c);
        row.addView(wide, new FlowLayout.LayoutParams(500, 40));
        row.addView(small, new FlowLayout.LayoutParams(100, 20));
        // Width is exactly 300 and height unconstrained, so the measured height is the sum of the
        // rows. The 500-wide child overflows and gets row one, 40 high, and the 100x20 child
        // starts row two at top 40, which gives 60.
        row.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 300, row.getMeasuredHeight());
        assertEquals(60, row.getMeasuredHeight());
        assertEquals(0, wide.getTop());
        assertEquals(40, small.getTop());
    }

    /** CrashHandler logs an uncaught exception to crash.log and passes it on; the ruler's event reaches analytics. */
    @Test
    public void crashReportsAndAnalytics() throws Exception {
        // The previous default handler is restored in finally, so later tests don't run with this
        // one's.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passed = new ArrayList<>();
        // Installed before the map starts, so the CrashHandler set up during start-up holds this
        // collector as the handler it passes exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
        try {
            HortMap map = startMap().get();
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
            RuntimeException boom = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            String log = new String(Files.readAllBytes(storage("hortmap/crash.log").toPath()), "UTF-8");
            // The trace belongs to the exception built here, so a frame in LaunchTest must appear
            // in crash.log.
            assertTrue(log.contains("1.3") && log.contains("RuntimeException: boom") && log.contains("at com.zp.hortmap.LaunchTest"));
            assertEquals(List.of(boom), passed);
            click(map, R.id.ruler);
            boolean sent = false;
            // Scans every line logged under the Analytics tag for one that carries both the ea and
            // the el parts.
            for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Analytics")) sent |= i.msg.contains("&ea=Линейка") && i.msg.contains("&el=Ruler");
            assertTrue(sent);
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
