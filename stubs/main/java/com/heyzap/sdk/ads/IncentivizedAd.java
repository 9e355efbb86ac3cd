// Stand-in for Heyzap's rewarded (incentivized) video ads (see HeyzapAds).
package com.heyzap.sdk.ads;

import android.app.Activity;

public class IncentivizedAd {
    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
        HeyzapAds.incentivized.incentiveListener = listener;
    }

    public static void fetch(String tag) {
        HeyzapAds.incentivized.fetch(tag);
    }

    public static boolean isAvailable() {
        return HeyzapAds.incentivized.available;
    }

    /**
     * The activity is ignored here, unlike Heyzap, which shows the ad in it.
     */
    public static void display(Activity activity, String tag) {
        HeyzapAds.incentivized.display(tag);
    }
}
