// Stand-in for the osmdroid bonus pack's MapEventsReceiver (not served by any registry here): only the members HortMap calls.
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.api.IGeoPoint;

/** Receives taps and long presses on the map (see MapEventsOverlay). */
public interface MapEventsReceiver {
    boolean singleTapUpHelper(IGeoPoint p);

    boolean longPressHelper(IGeoPoint p);
}
