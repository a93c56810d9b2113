// Stand-in for the osmdroid bonus pack's Road (not served by any registry here): only the members HortMap and GraphHopperRoadManager use.
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

/** A computed route: status, length (km), duration (s) and its points. */
public class Road {
    public int mStatus;
    public double mLength;
    public double mDuration;
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();

    /** Length and duration as "12.3 km, 1 h 5 min", "850 m, 12 min", "30 m, 40 sec"; nodeIndex -1 is the whole road. */
    public String getLengthDurationText(int nodeIndex) {
        if (nodeIndex != -1) {
            throw new IllegalArgumentException("Road holds no nodes: only -1 (whole road) is supported");
        }
        String s;
        if (mLength >= 100) {
            s = Math.round(mLength) + " km, ";
        } else if (mLength >= 1) {
            s = String.format(Locale.US, "%.1f km, ", mLength);
        } else {
            s = Math.round(mLength * 1000) + " m, ";
        }
        long sec = Math.round(mDuration);
        long h = sec / 3600;
        long min = sec % 3600 / 60;
        if (h > 0) {
            s += h + " h ";
        }
        return h > 0 || min > 0 ? s + min + " min" : s + sec + " sec";
    }
}
