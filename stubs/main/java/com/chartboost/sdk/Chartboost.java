// Stand-in for the Chartboost ads SDK: no ad network is reached, the more-apps page is only logged.
package com.chartboost.sdk;

import android.util.Log;

public class Chartboost {
    public static void cacheMoreApps(String location) {
        Log.v("Chartboost", "caching more apps " + location);
    }

    public static void showMoreApps(String location) {
        Log.v("Chartboost", "showing more apps " + location);
    }
}
