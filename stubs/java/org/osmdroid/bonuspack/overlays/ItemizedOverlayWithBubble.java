// Stand-in for the osmdroid bonus pack's ItemizedOverlayWithBubble (not served by any registry here): only the members HortMap calls.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

/** Icon overlay over the caller's own item list; tapping an item opens the info window above it. */
public class ItemizedOverlayWithBubble<Item extends ExtendedOverlayItem> extends ItemizedIconOverlay<Item> {
    protected final InfoWindow mBubble;
    private Item mBubbledItem;

    public ItemizedOverlayWithBubble(Context context, List<Item> list, MapView mapView, InfoWindow bubble) {
        // A listener is needed for the tap hooks to be called at all; it consumes nothing itself.
        super(context, list, new OnItemGestureListener<Item>() {
            @Override
            public boolean onItemSingleTapUp(int index, Item item) {
                return false;
            }

            @Override
            public boolean onItemLongPress(int index, Item item) {
                return false; // a long press goes on to the map's receiver
            }
        });
        mBubble = bubble;
    }

    @Override
    protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
        showBubbleOnItem(index, mapView, false);
        return true;
    }

    /** Opens the bubble on the item at index (no-op when out of range), optionally animating the map to it. */
    public void showBubbleOnItem(int index, MapView mapView, boolean panIntoView) {
        if (index < 0 || index >= size()) {
            return;
        }
        Item item = getItem(index);
        mBubble.open(item, item.getPoint());
        mBubbledItem = item;
        if (panIntoView) {
            mapView.getController().animateTo(item.getPoint());
        }
        mapView.invalidate();
    }

    /** The item whose bubble this overlay has open, or null. */
    public Item getBubbledItem() {
        return mBubbledItem != null && mBubble.getItem() == mBubbledItem ? mBubbledItem : null;
    }

    /** Index of the bubbled item in the item list, -1 when no bubble of this overlay is open. */
    public int getBubbledItemId() {
        Item item = getBubbledItem();
        return item == null ? -1 : mItemList.indexOf(item);
    }

    private void hideBubble() {
        if (getBubbledItem() != null) {
            mBubble.close();
        }
        mBubbledItem = null;
    }

    @Override
    public Item removeItem(int position) {
        Item item = super.removeItem(position);
        if (item != null && item == getBubbledItem()) {
            hideBubble();
        }
        return item;
    }

    @Override
    public void removeAllItems(boolean withPopulate) {
        hideBubble();
        super.removeAllItems(withPopulate);
    }
}
