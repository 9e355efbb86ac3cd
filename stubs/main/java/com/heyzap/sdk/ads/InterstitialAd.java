// Stand-in for Heyzap's interstitial ads (see HeyzapAds).
package com.heyzap.sdk.ads;

import android.app.Activity;

public class InterstitialAd {
    public static void fetch(String tag) {
        HeyzapAds.interstitial.fetch(tag);
    }

    public static boolean isAvailable(String tag) {
        // The tag is ignored: one fetched interstitial answers for every tag.
        return HeyzapAds.interstitial.available;
    }

    public static void display(Activity activity, String tag) {
        HeyzapAds.interstitial.display(tag);
    }
}
