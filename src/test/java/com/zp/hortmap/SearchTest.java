/*
 * Robolectric tests that drive the map's search box through the Search and Reader activities and
 * back to the map. Each test types a query and clicks the search button. `next` takes the intent
 * the map started for a result, keeps it in `req` and builds the matching activity from it. `back`
 * then hands that activity's result code and intent to the map against the same `req`. Because of
 * this shared field, every `back` must follow the `next` that started that activity. `title` reads
 * the open bubble's title from inside the map view.
 */
package com.zp.hortmap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    HortMap map;
    /**
     * Holds the last intent the map started for a result; `back` and the extra checks read it, so
     * it always belongs to the activity built most recently.
     */
    Intent req;

    /** A query lists the case-insensitive hits; the pick returns its place and the map opens that place's bubble. */
    @Test
    public void searchOpensBubble() throws Exception {
        map = AppHost.startMap().get();
        Search s = search("ДУМНІ");
        assertEquals(1, s.getListAdapter().getCount());
        // Clicks row 0 with no view and id 0; only the position matters for picking the first hit.
        s.getListView().performItemClick(null, 0, 0);
        Intent r = shadowOf(s).getResultIntent();
        // A hit returns code 1, while a miss returns 0, as the second test shows.
        assertEquals(1, shadowOf(s).getResultCode());
        // The three extras are compared as one array so that a failure shows all of them at once.
        assertArrayEquals(new String[] {"47.8601", "35.0812", "sk"},
                new String[] {r.getStringExtra("lat"), r.getStringExtra("lon"), r.getStringExtra("mark")});
        // Robolectric does not route the result back by itself, so the map's result handling runs
        // only here.
        back(s);
        // An item id of -1 means that no bubble is open.
        assertNotEquals(-1, map.rocksoverlay.getBubbledItemId());
        assertEquals("Скелі Думні", title());
    }

    /** No hit: Search returns 0 and the map says "nothing found"; a marker of the downloaded file is found and shown in transportoverlay. */
    @Test
    public void searchMissAndDownloadedMarker() throws Exception {
        map = AppHost.startMap().get();
        // Polls for up to 100 × 50 ms = 5 s and stops as soon as the overlay has items, because
        // the stop searched below comes from the downloaded file.
        for (int i = 0; i < 100 && map.transportoverlay.size() == 0; i++) AppHost.idle(50);
        Search s = search("Ельдорадо");
        // On a miss, Search finishes right after setup, without any click on the list.
        assertTrue(s.isFinishing());
        back(s);
        // The toast appears only after `back` has delivered the result, so this check must come
        // after it.
        assertEquals(map.getString(R.string.nothingfound), getTextOfLatestToast());
        open("центр острова");
        assertNotEquals(-1, map.transportoverlay.getBubbledItemId());
        assertEquals("Зупинка «Центр острова»", title());
    }

    /** The details button of an open bubble starts Reader with the place's title; Reader shows its details. */
    @Test
    public void detailsInReader() throws Exception {
        map = AppHost.startMap().get();
        open("думні");
        Reader r = details();
        // `req` now holds the Reader intent, because `details` called `next`.
        assertEquals("Скелі Думні", req.getStringExtra("title"));
        // Only the start of the details text is fixed, so the rest can change without breaking the
        // test.
        assertTrue(((TextView) r.findViewById(R.id.text)).getText().toString().startsWith("Високі гранітні скелі"));
    }

    /** A place without details: Reader returns 10 and the map says "no details". */
    @Test
    public void noDetails() throws Exception {
        map = AppHost.startMap().get();
        open("редут");
        Reader r = details();
        assertTrue(r.isFinishing());
        back(r);
        assertEquals(map.getString(R.string.nodetails), getTextOfLatestToast());
    }

    private Search search(String q) {
        ((EditText) map.findViewById(R.id.searchquery)).setText(q);
        map.findViewById(R.id.searchbutton).performClick();
        Search s = next(Search.class);
        // Every search also checks that the typed text reaches Search as the "query" extra.
        assertEquals(q, req.getStringExtra("query"));
        return s;
    }

    private <T extends Activity> T next(Class<T> c) {
        // Each call consumes one recorded start, so consecutive calls see consecutive activities;
        // if nothing was started, the call fails here.
        req = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(c.getName(), req.getComponent().getClassName());
        // `setup` runs create, start and resume, so the list and views are ready when the test
        // uses them.
        return Robolectric.buildActivity(c, req).setup().get();
    }

    private void open(String q) {
        Search s = search(q);
        s.getListView().performItemClick(null, 0, 0);
        back(s);
    }

    private void back(Activity a) {
        shadowOf(map).receiveResult(req, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    private String title() {
        // Looking inside the map view limits the search to the bubble shown on the map.
        return ((TextView) map.findViewById(R.id.mapview).findViewById(R.id.bubble_title)).getText().toString();
    }

    private Reader details() {
        ArrayList<View> b = new ArrayList<>();
        // The details button is found by its content description, not by id; `b.get(0)` throws if
        // no bubble is open.
        map.findViewById(R.id.mapview).findViewsWithText(b, map.getString(R.string.details), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        b.get(0).performClick();
        return next(Reader.class);
    }
}
