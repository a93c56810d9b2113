// Stand-in for the GPX parser library's Waypoint bean (not served by any registry here): only the members HortMap and GPXParser use.
package org.alternativevision.gpx.beans;

import java.util.Date;

/** A GPX point (wpt or trkpt). */
public class Waypoint {
    private String name;
    private String description;
    private String comment;
    private Double latitude;
    private Double longitude;
    private Double elevation;
    private Date time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public void setElevation(Double elevation) {
        this.elevation = elevation;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
