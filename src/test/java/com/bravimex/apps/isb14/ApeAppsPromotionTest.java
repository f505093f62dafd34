/*
 * Checks the app's store promotion under Robolectric. It covers which store links are picked
 * depending on whether anything handles market: URIs, the rating prompt that appears after
 * repeated launches and what its buttons do, and the update prompt answered by a local HTTP
 * server. Within one test every launch uses the same application and its "prefs" file, so
 * run_count and updateCount build up across the repeated setupActivity calls in launch(). Dialog
 * buttons go through click(), which drains the main looper so started intents and preference
 * writes are in place before the assertions.
 */
package com.bravimex.apps.isb14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ApeAppsPromotionTest
{
	@Test
	public void storeLinksFollowPlatformAndGooglePlay()
	{
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		ApeAppsPromotion noPlay = new ApeAppsPromotion(activity);
		// Nothing is registered for market: intents yet, so the expected platform code is "1" and
		// the rate, share and feature links all point at the vendor's web store page.
		assertEquals("1", noPlay.getPlatform());
		assertEquals("http://store.vendor.example/app.php?app=0000", noPlay.getRateURL());
		assertEquals("http://store.vendor.example/app.php?app=0000", noPlay.getShareURL());
		assertEquals("http://store.vendor.example/app.php?app=", noPlay.getFeaturePrefix());

		ResolveInfo vending = new ResolveInfo();
		vending.activityInfo = new ActivityInfo();
		vending.activityInfo.packageName = "com.android.vending";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), vending);
		ApeAppsPromotion play = new ApeAppsPromotion(activity);
		assertEquals("2", play.getPlatform());
		assertEquals("market://details?id=com.bravimex.apps.isb14", play.getRateURL());
		assertEquals("http://play.google.com/store/apps/details?id=com.bravimex.apps.isb14", play.getShareURL());
		assertEquals("market://details?id=", play.getFeaturePrefix());
	}

	@Test
	public void thirdLaunchAsksForRatingAndSureThingOpensRateLink()
	{
		// Three launches in a row reach the point where the rating dialog is expected. With no
		// market handler registered, the positive button must open the web rate URL.
		Activity activity = launch(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please Rate Booster", shadowOf(dialog).getTitle().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://store.vendor.example/app.php?app=0000", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void declinedRatingResetsRunCount()
	{
		launch(2);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The third launch overall brings the prompt, after the two launches above showed none.
		launch(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No way, loser!", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Declining is expected to leave run_count negative at -2 rather than at the 0 returned
		// when the key is absent.
		assertEquals(-2, RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getInt("run_count", 0));
	}

	@Test
	public void updateCheckOffersNewerVersionAtStoreOnly() throws Exception
	{
		// Preset counters decide which prompt the next launch shows. With these values the test
		// expects the update check rather than the rating dialog.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putInt("updateCount", 6).putInt("run_count", 10).commit();
		// Runs AsyncTask work inline on the calling thread, so the update request finishes inside
		// launch() before the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the OS pick a free port, which is read back through getAddress().
		HttpServer server = UpdateServer.start(0, "stubs/updateserver/apps.txt");
		// Proxying plain HTTP through the local server sends the app's update request there, and
		// the server matches it by path.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try
		{
			Activity activity = launch(1);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			assertEquals("http://store.vendor.example/app.php?app=0000", shadowOf(activity).getNextStartedActivity().getDataString());

			// Neither answer may raise a dialog. The first names 1.0 as newest, expected to equal
			// the app's version so the server replies "current". The second offers a newer version
			// whose link is a download rather than the store page.
			for (String answer : new String[] { "0000 1.0 http://store.vendor.example/app.php?app=0000", "0000 1.1 http://downloads.example/booster.apk" })
			{
				ShadowAlertDialog.reset();
				File table = File.createTempFile("apps", ".txt");
				table.deleteOnExit();
				Files.write(table.toPath(), answer.getBytes());
				// The table is read only when the server starts, so each answer needs a restart on
				// a new port, and the proxy port must follow it.
				server.stop(0);
				server = UpdateServer.start(0, table.getPath());
				System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
				launch(1);
				assertNull(answer, ShadowAlertDialog.getLatestAlertDialog());
			}
		}
		finally
		{
			// Clears the proxy settings so later tests in the same JVM don't route HTTP to a
			// stopped port.
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Button clicks reach the dialog's listener through posted messages, so idling runs them
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity launch(int times)
	{
		Activity activity = null;
		// Each call creates, starts and resumes a new MainActivity on the same application, so
		// counters kept in preferences advance once per call. Only the last activity is returned,
		// and it is null when times is 0.
		for (int i = 0; i < times; i++)
			activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
