/*
 * Lazily builds one Analytics tracker per process and hands the same instance back on every later
 * call.
 */
package com.belvonix.slidecircus.gp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/** The game's application: holds the one Google Analytics tracker that Spurga sends its screen views to. */
public class AnalyticsApplication extends Application {
	private Tracker mTracker;

	/**
	 * Synchronized so that two threads asking at once cannot both see null and create two
	 * trackers.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null)
			mTracker = GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID);
		return mTracker;
	}

	static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";
}
