// Stand-in for the osmdroid bonus pack's InfoWindow (not served by any registry here): only the members HortMap and the bubble overlay call.
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

/** A view inflated from a layout and shown on a MapView with its bottom centre at a geo point. */
public abstract class InfoWindow {
    protected final MapView mMapView;
    protected final View mView;
    private Object mItem;

    public InfoWindow(int layoutResId, MapView mapView) {
        mMapView = mapView;
        mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
    }

    /** Fills the view for the item; called before the view is shown. */
    protected abstract void onOpen(Object item);

    /** Shows the window for item, closing it first if it is open elsewhere. */
    public void open(Object item, IGeoPoint position) {
        close();
        mItem = item;
        onOpen(item);
        mMapView.addView(mView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER, 0, 0));
    }

    public void close() {
        if (isOpen()) {
            mMapView.removeView(mView);
        }
        mItem = null;
    }

    /** True while the view is on the map (the map may also drop it, e.g. removeAllViewsInLayout). */
    public boolean isOpen() {
        return mView.getParent() != null;
    }

    /** The item the window is open on, or null when closed. */
    public Object getItem() {
        return isOpen() ? mItem : null;
    }

    public View getView() {
        return mView;
    }
}
