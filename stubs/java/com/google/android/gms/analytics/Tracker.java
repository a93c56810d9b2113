// Stand-in for Google Play services' analytics Tracker (remote service, not served by any registry here): only the members HortMap calls; it only logs.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Logs each hit under the tag "Analytics" with its tracking id; nothing is sent. */
public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i(GoogleAnalytics.TAG, "hit for " + trackingId + ": " + params);
    }
}
