/*
 * Holds the app's analytics trackers, creating each one on first request from a tracker id stored
 * in string resources and reusing it after. Activities reach it by casting their application
 * object, as the main screen does when it sends screen views.
 */
package com.bravimex.apps.isb14;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class ISBApp extends Application {

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so two callers asking for the same id at once cannot each create a tracker; any
	 * id other than the app and global ones gets the commerce tracker.
	 */
	synchronized Tracker getTracker(TrackerName trackerId)
	{
		if (!mTrackers.containsKey(trackerId))
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = trackerId == TrackerName.APP_TRACKER ? analytics.newTracker(getString(R.string.analytics_app_tracker))
					: trackerId == TrackerName.GLOBAL_TRACKER ? analytics.newTracker(getString(R.string.analytics_global_tracker))
							: analytics.newTracker(getString(R.string.analytics_commerce_tracker));
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}

	/*
	 * ask the VM to collect garbage when the system runs low on memory
	 */
    public void onLowMemory()
    {
        // Only asks the runtime to collect; the system may not act on it at once.
        Runtime.getRuntime().gc();
    }

	public enum TrackerName
	{ APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER, }
}
