/*
 * Builds one GET request to the routing service with every waypoint as a point parameter, then the
 * key and any extra options, and turns the first path of the JSON reply into a Road. Options from
 * addRequestOption accumulate in mOptions and go into every later request. Points are asked for
 * unencoded, so the reply holds plain coordinate pairs that are copied into the road's
 * high-resolution route.
 */
package com.zp.hortmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Asks the GraphHopper routing API for a route through the waypoints. Road.mStatus: 0 found,
 * 2 the request failed, 3 no route.
 */
public class GraphHopperRoadManager extends RoadManager {
    static final String SERVICE = "https://graphhopper.com/api/1/route?";
    private final String mKey;
    private String mOptions = "";

    public GraphHopperRoadManager(String apiKey) {
        mKey = apiKey;
    }

    public void addRequestOption(String requestOption) {
        // Each option is appended as given, so it has to be a ready name=value pair;
        // "vehicle=foot" adds "&vehicle=foot".
        mOptions += "&" + requestOption;
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        StringBuilder url = new StringBuilder(SERVICE);
        for (GeoPoint p : waypoints) {
            // Microdegrees are scaled back to degrees, so a latitude E6 of 50450000 gives 50.45;
            // each point ends with '&', so the key can follow directly.
            url.append("point=").append(p.getLatitudeE6() / 1e6).append(',').append(p.getLongitudeE6() / 1e6).append('&');
        }
        url.append("key=").append(mKey).append(mOptions).append("&points_encoded=false");
        Road road = new Road();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            // Any status other than 200 counts as a failed request, status 2.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                road.mStatus = 2;
                return road;
            }
            JSONArray paths = new JSONObject(read(connection.getInputStream())).optJSONArray("paths");
            if (paths == null || paths.length() == 0) {
                road.mStatus = 3;
                return road;
            }
            JSONObject path = paths.getJSONObject(0);
            // The divisions turn the reply's metres and milliseconds into kilometres and seconds:
            // 12500 and 900000 become 12.5 and 900.
            road.mLength = path.getDouble("distance") / 1000;
            road.mDuration = path.getDouble("time") / 1000;
            JSONArray coordinates = path.getJSONObject("points").getJSONArray("coordinates");
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray c = coordinates.getJSONArray(i);
                // Each pair is [longitude, latitude], so the indices are swapped for GeoPoint,
                // which takes latitude first.
                road.mRouteHigh.add(new GeoPoint(c.getDouble(1), c.getDouble(0)));
            }
            road.mStatus = 0;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            road.mStatus = 2;
        }
        return road;
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; the stream is closed here rather
     * than by the caller.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
