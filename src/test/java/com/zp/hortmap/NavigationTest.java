/*
 * Exercises HortMap's navigation and track recording together with LocService, feeding GPS fixes
 * through Robolectric's LocationManager shadow. One map and one LocService controller are built
 * lazily per test and reused by later calls. Each fix moves the shared clock on by 10 seconds and
 * then runs the main looper, so its UI effects are visible to the next assertion. Fixes near
 * 47.82, 35.10 are on the island and 50.45, 30.52 is off it.
 */
package com.zp.hortmap;

import static android.location.LocationManager.GPS_PROVIDER;
import static com.zp.hortmap.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.Track;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private HortMap map;
    private ServiceController<LocService> service;
    /**
     * Fix time in milliseconds. It starts at 1,000,000 and grows by 10,000 before each fix, so
     * fixes are 10 s apart.
     */
    private long time = 1_000_000;

    private void navOn() throws Exception {
        search();
        fix(47.82, 35.10);
    }

    private void search() throws Exception {
        // Map and service are built only on the first call. Later calls just click nav again and
        // check that LocService was asked to start once more.
        if (map == null) map = startMap().get();
        click(R.id.nav);
        Intent started = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(LocService.class.getName(), started.getComponent().getClassName());
        if (service == null) service = Robolectric.buildService(LocService.class, started).create().startCommand(0, 1);
    }

    private void fix(double lat, double lon) {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(5);
        l.setTime(time += 10_000);
        // Elapsed-realtime nanos follow the same clock: time in ms times 1,000,000.
        l.setElapsedRealtimeNanos(time * 1_000_000);
        shadowOf(lm).simulateLocation(l);
        // Runs the main looper, so callbacks posted for the fix take effect before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        map.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int image(int id) {
        return shadowOf(((ImageButton) map.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private List<?> overlays() {
        return ((MapView) map.findViewById(R.id.mapview)).getOverlays();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Nav button starts LocService; a fix on the island turns navigation and follow on; the centre button opens the location menu. */
    @Test
    public void navigation() throws Exception {
        search();
        assertEquals(map.getString(R.string.satsearch), getTextOfLatestToast());
        assertEquals(R.drawable.nav_start, image(R.id.nav));
        fix(47.82, 35.10);
        assertEquals(R.drawable.nav_on, image(R.id.nav));
        assertTrue(map.myLocationOverlay.isFollowLocationEnabled());
        click(R.id.center);
        assertEquals(map.getString(R.string.mylocation), shadowOf(dialog()).getTitle());
    }

    /** A fix off the island turns navigation off with a warning, only a toast once "don't show again" is ticked; GPS off means searching; LocService stops its updates on destroy. */
    @Test
    public void offIslandAndGpsOff() throws Exception {
        navOn();
        // The first off-island fix returns the icon to plain nav and opens the navoff warning.
        fix(50.45, 30.52);
        assertEquals(R.drawable.nav, image(R.id.nav));
        AlertDialog warning = dialog();
        assertEquals(map.getString(R.string.navoff), shadowOf(warning).getTitle());
        // Ticks "don't show again", then closes the warning with the negative button.
        warning.findViewById(R.id.checkbox).performClick();
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        navOn();
        fix(50.45, 30.52);
        // After the tick no new dialog opens, so the latest is still the old warning, and a toast
        // is shown instead.
        assertSame(warning, dialog());
        assertEquals(map.getString(R.string.notislandoff), getTextOfLatestToast());
        navOn();
        // Turning GPS off while navigating returns the icon to nav_start, the searching state.
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.nav_start, image(R.id.nav));
        // The service object itself stays registered as the location listener until it is
        // destroyed.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(service.get()));
        service.destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(service.get()));
    }

    /** Recording: panel, toast and notification; live time, speed and distance; saved, in Kyiv's time zone, as a GPX that reads back with the fixes' times; notification cancelled. */
    @Test
    public void recordAndSave() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Kiev"));
        try {
            recordAndSaveInZone();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void recordAndSaveInZone() throws Exception {
        // Rounded down to whole seconds, so the fix time read back from the GPX can equal time
        // exactly even if the file keeps no milliseconds.
        time = System.currentTimeMillis() / 1000 * 1000;
        navOn();
        click(R.id.mark);
        assertEquals(View.VISIBLE, map.findViewById(R.id.trackpanel).getVisibility());
        assertEquals(map.getString(R.string.trackstarted), getTextOfLatestToast());
        assertEquals("TrackRecording", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        fix(47.82, 35.10);
        fix(47.821, 35.10);
        fix(47.822, 35.10);
        // Three fixes 10 s apart span 20 s. Each 0.001° step north is about 111 m, so the distance
        // is 222 m and the speed is 111 m in 10 s, about 40 km/h.
        assertEquals("00:00:20", text(R.id.tracktime));
        assertEquals("40 км/ч", text(R.id.trackspeed));
        assertEquals("222" + map.getString(R.string.m), text(R.id.trackdist));
        click(R.id.mark);
        AlertDialog save = dialog();
        ((EditText) shadowOf(save).getView()).setText("walk");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Track t = new GPXParser().parseGPX(new FileInputStream(storage("hortmap/walk.gpx"))).getTracks().get(0);
        assertEquals(3, t.getTrackPoints().size());
        assertEquals(47.822, t.getTrackPoints().get(2).getLatitude(), 1e-9);
        // The last fix took the current value of time, so its stored time must equal it.
        assertEquals(time, t.getTrackPoints().get(2).getTime().getTime());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** Discarding the recorded track removes its line from the map and cancels the notification. */
    @Test
    public void recordAndDiscard() throws Exception {
        navOn();
        click(R.id.mark);
        fix(47.821, 35.10);
        // The recorded line is kept so the test can check that it leaves the overlays.
        Object line = map.recTrack;
        assertTrue(overlays().contains(line));
        click(R.id.mark);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlays().contains(line));
        assertEquals(View.GONE, map.findViewById(R.id.trackpanel).getVisibility());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** Track data rules: under 0.5 m/s shows 0 km/h and adds nothing; faster, distance/time in km/h accumulating; metres up to 1000, then km. */
    @Test
    public void trackDataRules() throws Exception {
        map = startMap().get();
        // Each row gives latitude, time in s, and the expected time, speed and distance, all at
        // longitude 35.1. Row 2 moves 0.001°, about 111 m, in 10 s, which is 40 km/h. Row 3 moves
        // about 1 m in 10 s, under 0.5 m/s, so the speed is 0 and the distance stays 111 m. Row 4
        // moves about 1000 m in 100 s, which is 36 km/h, and the total of 1111 m shows as 1,111
        // км.
        String[][] cases = {{"47.82", "0", "00:00:00", "0 км/ч", "0 м"}, {"47.821", "10", "00:00:10", "40 км/ч", "111 м"},
                {"47.82101", "20", "00:00:20", "0 км/ч", "111 м"}, {"47.83", "120", "00:02:00", "36 км/ч", "1,111 км"}};
        for (String[] c : cases) {
            Location l = new Location(GPS_PROVIDER);
            l.setLatitude(Double.parseDouble(c[0]));
            l.setLongitude(35.1);
            l.setTime(Long.parseLong(c[1]) * 1000);
            // Points go straight into trackpoints, so neither GPS nor LocService is involved.
            map.trackpoints.add(l);
            map.RefreshTrackData();
            assertEquals(c[2], text(R.id.tracktime));
            assertEquals(c[3], text(R.id.trackspeed));
            assertEquals(c[4], text(R.id.trackdist));
        }
    }
}
