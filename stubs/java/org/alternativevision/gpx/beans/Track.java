// Stand-in for the GPX parser library's Track bean (not served by any registry here): only the members HortMap and GPXParser use.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

/** A GPX track: a name and its points (all segments in order). */
public class Track {
    private String name;
    private ArrayList<Waypoint> trackPoints;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(ArrayList<Waypoint> trackPoints) {
        this.trackPoints = trackPoints;
    }
}
