/*
 * Checks the application class. Starting MainActivity must set the screen name on both the app and
 * global analytics trackers. getTracker must return one cached tracker per name, each with its own
 * property id. onLowMemory must free objects that are only weakly reachable.
 */
package com.bravimex.apps.isb14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class ISBAppTest
{
	@Test
	public void startSendsScreenViewToAppAndGlobalTrackers()
	{
		ISBApp app = (ISBApp)RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		Robolectric.setupActivity(MainActivity.class);

		Tracker appTracker = app.getTracker(ISBApp.TrackerName.APP_TRACKER);
		Tracker globalTracker = app.getTracker(ISBApp.TrackerName.GLOBAL_TRACKER);
		// "&tid" holds each tracker's property id. "&cd" holds the last screen name, which is
		// built as the app name, a dash, then the activity's full class name.
		assertEquals("UA-00000000-1", appTracker.get("&tid"));
		assertEquals("UA-00000000-2", globalTracker.get("&tid"));
		assertEquals("Booster - com.bravimex.apps.isb14.MainActivity", appTracker.get("&cd"));
		assertEquals("Booster - com.bravimex.apps.isb14.MainActivity", globalTracker.get("&cd"));
		// A second call returns the same instance, so getTracker caches trackers instead of
		// creating one on every call.
		assertSame(appTracker, app.getTracker(ISBApp.TrackerName.APP_TRACKER));
		assertEquals("UA-00000000-3", app.getTracker(ISBApp.TrackerName.ECOMMERCE_TRACKER).get("&tid"));
	}

	@Test
	public void lowMemoryCollectsGarbage()
	{
		// The array is reachable only through this weak reference, so a collection run inside
		// onLowMemory clears it.
		WeakReference<Object> garbage = new WeakReference<Object>(new byte[1024]);
		RuntimeEnvironment.getApplication().onLowMemory();
		assertNull(garbage.get());
	}
}
