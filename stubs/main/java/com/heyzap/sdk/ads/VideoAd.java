// Stand-in for Heyzap's video ads (see HeyzapAds).
package com.heyzap.sdk.ads;

import android.app.Activity;

public class VideoAd {
    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        HeyzapAds.video.statusListener = listener;
    }

    public static void fetch(String tag) {
        HeyzapAds.video.fetch(tag);
    }

    /**
     * Activity is ignored; Heyzap shows the ad there.
     */
    public static void display(Activity activity, String tag) {
        HeyzapAds.video.display(tag);
    }
}
