// Stand-in for the GPX parser library's GPX bean (not served by any registry here): only the members HortMap and GPXParser use.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

/** A GPX document: creator, waypoints and tracks (the lists are null until something is added). */
public class GPX {
    private String creator;
    private ArrayList<Waypoint> waypoints;
    private ArrayList<Track> tracks;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public ArrayList<Waypoint> getWaypoints() {
        return waypoints;
    }

    public void addWaypoint(Waypoint waypoint) {
        if (waypoints == null) {
            waypoints = new ArrayList<>();
        }
        waypoints.add(waypoint);
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public void addTrack(Track track) {
        if (tracks == null) {
            tracks = new ArrayList<>();
        }
        tracks.add(track);
    }
}
