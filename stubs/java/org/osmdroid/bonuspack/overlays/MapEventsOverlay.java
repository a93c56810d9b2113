// Stand-in for the osmdroid bonus pack's MapEventsOverlay (not served by any registry here): only the members HortMap calls.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Invisible overlay passing single taps and long presses on the map, as geo points, to a receiver.
 * osmdroid 3.0.10's MapView gives its own gesture detector no events once the view is clickable, so
 * this overlay detects the gestures in the raw touch events and hands them to all overlays, top
 * first, as the map would: a tap on a marker opens its bubble, a tap beside reaches the receiver.
 */
public class MapEventsOverlay extends Overlay {
    private final MapEventsReceiver mReceiver;
    private final GestureDetector mDetector;
    private MapView mMapView;

    public MapEventsOverlay(Context context, MapEventsReceiver receiver) {
        super(context);
        mReceiver = receiver;
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Confirmed (not a double tap's first half), and after the map's own touch handling.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mMapView.getOverlayManager().onSingleTapUp(e, mMapView);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mMapView.getOverlayManager().onLongPress(e, mMapView);
            }
        });
    }

    @Override
    protected void draw(Canvas c, MapView mapView, boolean shadow) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        mMapView = mapView;
        mDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
        return mReceiver.singleTapUpHelper(mapView.getProjection().fromPixels(e.getX(), e.getY()));
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        return mReceiver.longPressHelper(mapView.getProjection().fromPixels(e.getX(), e.getY()));
    }
}
