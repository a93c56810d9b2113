// Stand-in for the osmdroid bonus pack's DefaultInfoWindow (not served by any registry here): only the members HortMap calls.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.views.MapView;

/** Bubble showing an ExtendedOverlayItem in the optional views bubble_title, bubble_description, bubble_subdescription, bubble_image. */
public class DefaultInfoWindow extends InfoWindow {
    private final int mTitleId;
    private final int mDescriptionId;
    private final int mSubDescriptionId;
    private final int mImageId;

    public DefaultInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
        Context c = mapView.getContext();
        mTitleId = id(c, "bubble_title");
        mDescriptionId = id(c, "bubble_description");
        mSubDescriptionId = id(c, "bubble_subdescription");
        mImageId = id(c, "bubble_image");
    }

    private static int id(Context c, String name) {
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }

    private View find(int id) {
        return id == 0 ? null : mView.findViewById(id);
    }

    private void text(int id, String s, boolean hideEmpty) {
        View v = find(id);
        if (v instanceof TextView) {
            ((TextView) v).setText(s);
            v.setVisibility(hideEmpty && (s == null || s.isEmpty()) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onOpen(Object item) {
        ExtendedOverlayItem it = (ExtendedOverlayItem) item;
        text(mTitleId, it.getTitle(), false);
        // This stub sets the description as plain text and hides its view when the description is
        // empty; the bonus pack's window renders the description as HTML and leaves that view
        // shown.
        text(mDescriptionId, it.getDescription(), true);
        text(mSubDescriptionId, it.getSubDescription(), true);
        View v = find(mImageId);
        if (v instanceof ImageView) {
            Drawable d = it.getImage();
            ((ImageView) v).setImageDrawable(d);
            v.setVisibility(d == null ? View.GONE : View.VISIBLE);
        }
    }
}
