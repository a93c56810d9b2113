/*
 * Robolectric tests of the Timetables screen: a download when there is no cache, use of a recent
 * cache, a new download once the cache is too old, explicit refresh, and offline behaviour.
 * `cached` writes a small timetables XML whose lastupdate, p_lab and m91_w attributes appear in
 * the lastupdate, plab and m91_w views, so the tests can tell cached values from downloaded ones.
 * `start` prepares the app with `installed` before building the activity; one test skips that step
 * on purpose.
 */
package com.zp.hortmap;

import static com.zp.hortmap.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TimetablesTest {
    private static String text(Timetables t, int id) {
        return ((TextView) t.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static File cached(String date) throws Exception {
        // `storage` resolves the path in the test's storage; the parent folders are created
        // because they may not exist yet.
        File f = storage("hortmap/data/timetables_ua.xml");
        f.getParentFile().mkdirs();
        // The file is written again by each call, and its modification time becomes the time of
        // writing, which makes the cache fresh unless the caller sets the time back.
        Files.writeString(f.toPath(), "<timetables><data lastupdate=\"" + date + "\" p_lab=\"Cached pier\" m91_w=\"9:99\"/></timetables>");
        return f;
    }

    private static Timetables start() throws Exception {
        installed();
        return Robolectric.buildActivity(Timetables.class).setup().get();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Without a cache the timetables are downloaded, shown and announced; swipe and menu refresh of the same data say "already current". */
    @Test
    public void downloadsAndRefreshes() throws Exception {
        Timetables t = start();
        // Polls in 50 ms steps, for at most 5 s, until the downloaded date appears; the check
        // after the loop reports a timeout.
        for (int i = 0; i < 100 && !text(t, R.id.lastupdate).equals("01.12.2026"); i++) idle(50);
        assertEquals("01.12.2026", text(t, R.id.lastupdate));
        assertEquals("Причал Січ", text(t, R.id.plab));
        assertEquals("6:10 7:20 8:30 10:00 12:30 15:00 17:40", text(t, R.id.m91_w));
        assertEquals(s(R.string.timetablesloaded), toast());
        // Calls the swipe-refresh callback directly, as a pull-down gesture would.
        t.onRefresh();
        settle();
        assertEquals(s(R.string.lasttimetables), toast());
        // Clearing the toasts makes the next check prove that the menu refresh showed its own
        // toast, since the text is the same as before.
        ShadowToast.reset();
        t.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        settle();
        assertEquals(s(R.string.lasttimetables), toast());
    }

    /** Restored by the system after hortmap/ was removed, the screen makes its folders and downloads. */
    @Test
    public void downloadsWithoutHortmapFolder() throws Exception {
        // `installed` is not called here, unlike in `start`, so the activity starts without its
        // folders.
        Timetables t = Robolectric.buildActivity(Timetables.class).setup().get();
        settle();
        assertEquals("01.12.2026", text(t, R.id.lastupdate));
    }

    /** A cache younger than 14 days is shown without download; an explicit refresh brings the newer file with "loaded". */
    @Test
    public void freshCacheIsUsedUntilRefresh() throws Exception {
        // The cached date is earlier than the downloaded one, so the screen shows which source it
        // used.
        cached("01.11.2026");
        Timetables t = start();
        settle();
        assertEquals("01.11.2026", text(t, R.id.lastupdate));
        assertEquals("Cached pier", text(t, R.id.plab));
        t.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        settle();
        assertEquals("01.12.2026", text(t, R.id.lastupdate));
        assertEquals(s(R.string.timetablesloaded), toast());
    }

    /** A cache older than 14 days is replaced by a download. */
    @Test
    public void oldCacheIsDownloadedAgain() throws Exception {
        // The file time is set back 15 days, one day past the 14-day limit.
        cached("01.11.2026").setLastModified(System.currentTimeMillis() - 15L * 86400000);
        Timetables t = start();
        settle();
        assertEquals("01.12.2026", text(t, R.id.lastupdate));
    }

    /** Offline the cached fields are shown and a refresh says there is no connection. */
    @Test
    public void offlineShowsCacheAndSaysSo() throws Exception {
        cached("01.11.2026").setLastModified(System.currentTimeMillis() - 15L * 86400000);
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Timetables t = start();
        // Waits a fixed 500 ms instead of settling.
        idle(500);
        assertEquals("01.11.2026", text(t, R.id.lastupdate));
        assertEquals("9:99", text(t, R.id.m91_w));
        t.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // The toast is checked at once, with no idling after the refresh.
        assertEquals(s(R.string.noconnection), toast());
        // A failed refresh leaves the cached values on screen.
        assertEquals("01.11.2026", text(t, R.id.lastupdate));
    }
}
