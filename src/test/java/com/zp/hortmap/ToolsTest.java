/*
 * Robolectric tests of the map's tools: the point menu opened by a long press, the grid square
 * rule, the ruler, the report e-mail and the hardware keys. `menu` long-presses at P and picks an
 * item, so the test gets whatever dialog that item opens. `key` sends a full press and release.
 * `end` finishes MapView's zoom animation at once through reflection, so a zoom change can be read
 * back without running the animation.
 */
package com.zp.hortmap;

import static com.zp.hortmap.AppHost.ok;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * The int constructor takes microdegrees, so this point is 47.8653, 35.1348, which are the
     * values the coordinates dialog shows.
     */
    static final GeoPoint P = new GeoPoint(47865300, 35134800);

    private static AlertDialog menu(HortMap map, int item) {
        map.longPressHelper(P);
        // After the item click, the latest dialog is the one the item opened, not the menu.
        shadowOf(getLatestAlertDialog()).clickOnItem(item);
        return getLatestAlertDialog();
    }

    private static String text(HortMap map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private static int shown(HortMap map, int id) {
        return map.findViewById(id).getVisibility();
    }

    private static void key(HortMap map, int code) {
        // Both a down and an up event are sent, as a real key press would give.
        map.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
        map.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
    }

    private static void end(MapView mv) throws Exception {
        // `onAnimationEnd` is private in MapView, so it is reached by reflection and made
        // accessible first.
        Method m = MapView.class.getDeclaredMethod("onAnimationEnd");
        m.setAccessible(true);
        m.invoke(mv);
    }

    /** Point menu item 1 shows lat, lon and square; Copy puts that text on the clipboard. */
    @Test
    public void coordinates() throws Exception {
        HortMap map = AppHost.startMap().get();
        AlertDialog d = menu(map, 1);
        // The coordinates are expected to four decimals, in the order latitude, longitude, square,
        // one per line.
        String s = "Широта: 47.8653\nДовгота: 35.1348\nКвадрат: К-2";
        assertEquals(s, shadowOf(d).getMessage().toString());
        // `ok` confirms the dialog, which is the Copy action here.
        ok(d);
        ClipboardManager cb = (ClipboardManager) map.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(s, cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(map.getString(R.string.copied), getTextOfLatestToast());
    }

    /** Square letters run from А with Й skipped; the row is the ceiling. */
    @Test
    public void squareRule() {
        // The activity is only constructed, with no lifecycle, because `GetSquare` is called on it
        // directly.
        HortMap map = Robolectric.buildActivity(HortMap.class).get();
        assertEquals("И-1", map.GetSquare(new GeoPoint(47865400, 35134700)));
        assertEquals("К-2", map.GetSquare(P));
        assertEquals("Л-11", map.GetSquare(new GeoPoint(47800000, 35150000)));
        assertEquals("А-14", map.GetSquare(new GeoPoint(47780000, 35049391)));
    }

    /** Ruler: taps add points, metres up to 1000 then km, the last point removed, off hides the panel. */
    @Test
    public void ruler() throws Exception {
        HortMap map = AppHost.startMap().get();
        map.findViewById(R.id.ruler).performClick();
        assertEquals(View.VISIBLE, shown(map, R.id.distpanel));
        // The two points differ by 0.008988° of latitude on one meridian, about 1000 m, which is
        // shown as "1000 м".
        map.singleTapUpHelper(new GeoPoint(47800000, 35100000));
        map.singleTapUpHelper(new GeoPoint(47808988, 35100000));
        assertEquals("1000 м", text(map, R.id.distance));
        // Adding 0.000012° more (about 1.3 m) passes 1000 m, so the unit switches to km with three
        // decimals.
        map.singleTapUpHelper(new GeoPoint(47809000, 35100000));
        assertEquals("1.001 км", text(map, R.id.distance));
        // Removing the last point returns the ruler to the two-point distance.
        map.findViewById(R.id.noderm).performClick();
        assertEquals("1000 м", text(map, R.id.distance));
        map.findViewById(R.id.ruler).performClick();
        assertEquals(View.GONE, shown(map, R.id.distpanel));
    }

    /** Report: an e-mail with category, text and point; without a connection a toast and no e-mail. */
    @Test
    public void report() throws Exception {
        HortMap map = AppHost.startMap().get();
        AlertDialog d = menu(map, 4);
        ((Spinner) d.findViewById(R.id.spinner)).setSelection(2);
        ((EditText) d.findViewById(R.id.description)).setText("Sawing");
        // Confirming sends the report while the default network is still connected.
        ok(d);
        Intent i = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("message/rfc822", i.getType());
        // The report goes to one fixed recipient.
        assertArrayEquals(new String[] {"alerts@hortmap.example"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String t = i.getStringExtra(Intent.EXTRA_TEXT);
        // Category index 2 of the alerts array matches the `setSelection(2)` above.
        for (String s : new String[] {map.getResources().getStringArray(R.array.alerts)[2], "Sawing", "47.8653", "35.1348"})
            assertTrue(s, t.contains(s));
        // From here on there is no active network, so the same report must stop at a toast.
        shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ok(menu(map, 4));
        assertEquals(map.getString(R.string.noconnection), getTextOfLatestToast());
        // The first call to `getNextStartedActivity` consumed the e-mail intent, so null here
        // means that no second one was started.
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    /** Volume keys zoom, menu hides and shows l1, search shows l2, back clears a route. */
    @Test
    public void keys() throws Exception {
        HortMap map = AppHost.startMap().get();
        MapView mv = map.findViewById(R.id.mapview);
        // The starting zoom level is stored so that both key presses can be checked against it.
        int z = mv.getZoomLevel();
        key(map, KEYCODE_VOLUME_UP);
        // Without ending the animation, `getZoomLevel` would not yet show the new level.
        end(mv);
        assertEquals(z + 1, mv.getZoomLevel());
        key(map, KEYCODE_VOLUME_DOWN);
        end(mv);
        assertEquals(z, mv.getZoomLevel());
        key(map, KEYCODE_MENU);
        assertEquals(View.GONE, shown(map, R.id.l1));
        key(map, KEYCODE_MENU);
        assertEquals(View.VISIBLE, shown(map, R.id.l1));
        key(map, KEYCODE_SEARCH);
        assertEquals(View.VISIBLE, shown(map, R.id.l2));
        // Point menu item 2 turns route mode on.
        menu(map, 2);
        assertTrue(map.routemode);
        // With a route active, Back clears the route and does not close the map.
        key(map, KEYCODE_BACK);
        assertEquals(map.getString(R.string.routeclear), getTextOfLatestToast());
        assertFalse(map.routemode);
        assertFalse(map.isFinishing());
    }
}
