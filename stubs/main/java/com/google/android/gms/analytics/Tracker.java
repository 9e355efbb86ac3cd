// Stand-in for Google Analytics' Tracker: no server is reached; each hit is logged (tag GAv4)
// with its screen, as the analytics server would receive it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.v("GAv4", "hit for " + trackingId + ": screen " + screenName + " " + params);
    }
}
