// Stand-in for the Heyzap ads SDK: no ad network is reached. A fetched ad is available to its kind
// until shown; a shown ad is logged (tag Heyzap), stays on screen until it has played to the end
// (on the main looper) or the back key closes it, and tells its kind's listeners.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class HeyzapAds {
    public interface OnStatusListener {
        void onShow(String tag);
        void onClick(String tag);
        void onFailedToShow(String tag);
        void onAvailable(String tag);
        void onFailedToFetch(String tag);
        void onHide(String tag);
        void onAudioStarted();
        void onAudioFinished();
    }

    public interface OnIncentiveResultListener {
        void onComplete(String tag);
        void onIncomplete(String tag);
    }

    static final Kind video = new Kind("video"), interstitial = new Kind("interstitial"), incentivized = new Kind("incentivized");
    private static boolean started;
    private static Kind onScreen;

    public static void start(String publisherId, Activity activity) {
        started = true;
        video.available = interstitial.available = incentivized.available = false;
        onScreen = null;
        Log.v("Heyzap", "started for " + publisherId);
    }

    public static boolean isNetworkInitialized(String network) {
        // The network name is ignored: every network counts as initialized once start has run.
        return started;
    }

    /** True when an ad was on screen: the back key closed it. */
    public static boolean onBackPressed() {
        if (onScreen == null)
            return false;
        onScreen.close(false);
        return true;
    }

    static final class Kind {
        final String name;
        boolean available;
        String tag;
        OnStatusListener statusListener;
        OnIncentiveResultListener incentiveListener;

        Kind(String name) {
            this.name = name;
        }

        void fetch(String tag) {
            // Fetching always succeeds, so onFailedToFetch is never called; onClick and the audio
            // callbacks are never called either.
            available = true;
            Log.v("Heyzap", "fetched " + name + " ad " + tag);
            if (statusListener != null)
                statusListener.onAvailable(tag);
        }

        void display(String tag) {
            if (!available) {
                Log.v("Heyzap", "no " + name + " ad to show for " + tag);
                if (statusListener != null)
                    statusListener.onFailedToShow(tag);
                return;
            }
            available = false;
            this.tag = tag;
            onScreen = this;
            Log.v("Heyzap", "showing " + name + " ad " + tag);
            if (statusListener != null)
                statusListener.onShow(tag);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (onScreen == Kind.this)
                        close(true);
                }
            });
        }

        void close(boolean watched) {
            onScreen = null;
            Log.v("Heyzap", (watched ? "played " : "closed ") + name + " ad " + tag);
            if (statusListener != null)
                statusListener.onHide(tag);
            if (incentiveListener != null) {
                if (watched)
                    incentiveListener.onComplete(tag);
                else
                    incentiveListener.onIncomplete(tag);
            }
        }
    }
}
