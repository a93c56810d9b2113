// Stand-in for the osmdroid bonus pack's ExtendedOverlayItem (not served by any registry here): only the members HortMap calls.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/** Marker item with editable title and description, a sub-description and an image for its bubble. */
public class ExtendedOverlayItem extends OverlayItem {
    private String title;
    private String description;
    private String subDescription;
    private Drawable image;

    public ExtendedOverlayItem(String title, String description, GeoPoint point, Context context) {
        super(title, description, point);
        this.title = title;
        this.description = description;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubDescription() {
        return subDescription;
    }

    public void setSubDescription(String subDescription) {
        this.subDescription = subDescription;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }
}
