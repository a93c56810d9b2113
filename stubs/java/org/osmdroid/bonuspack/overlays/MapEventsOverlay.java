// Stand-in for the osmdroid bonus pack's MapEventsOverlay (not served by any registry here): only the members HortMap calls.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/** Invisible overlay passing single taps and long presses on the map, as geo points, to a receiver. */
public class MapEventsOverlay extends Overlay {
    private final MapEventsReceiver mReceiver;

    public MapEventsOverlay(Context context, MapEventsReceiver receiver) {
        super(context);
        mReceiver = receiver;
    }

    @Override
    protected void draw(Canvas c, MapView mapView, boolean shadow) {
    }

    // Confirmed (not a double tap's first half), so double-tap zooming does not count as a tap.
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        return mReceiver.singleTapUpHelper(mapView.getProjection().fromPixels(e.getX(), e.getY()));
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        return mReceiver.longPressHelper(mapView.getProjection().fromPixels(e.getX(), e.getY()));
    }
}
