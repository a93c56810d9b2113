// Stand-in for the osmdroid bonus pack's RoadManager (not served by any registry here): only the members HortMap and GraphHopperRoadManager use.
package org.osmdroid.bonuspack.routing;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;

/** Base of route services: computes a Road through waypoints and draws it. */
public abstract class RoadManager {
    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    /** A blue line through the road's points (callers may replace its paint). */
    public static PathOverlay buildRoadOverlay(Road road, Context context) {
        PathOverlay overlay = new PathOverlay(Color.BLUE, context);
        overlay.getPaint().setStrokeWidth(5f);
        if (road != null && road.mRouteHigh != null) {
            for (GeoPoint p : road.mRouteHigh) {
                overlay.addPoint(p);
            }
        }
        return overlay;
    }
}
