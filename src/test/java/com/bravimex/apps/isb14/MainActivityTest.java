/*
 * Drives MainActivity under Robolectric through what it shows: the title, the read-out box, the
 * Boost button and the embedded page at start; the timed boost and restore sequences; the banner's
 * container; and back-key handling. The steps arrive as delayed main-looper messages, so the tests
 * advance virtual time with idleFor instead of waiting. The helpers at the end fetch the button
 * and read-out text and send a full back-key press.
 */
package com.bravimex.apps.isb14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startShowsTitleReadoutAndPage() throws Exception
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Booster - Connection Tuner", activity.getTitle().toString());
		assertEquals("Monitoring Connection...", readout(activity));
		assertEquals("Boost", button(activity).getText().toString());
		WebView page = (WebView)activity.findViewById(R.id.wvMain);
		assertEquals("file:///android_asset/html/index.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		InputStream html = activity.getAssets().open("html/index.html");
		// The "\\A" delimiter makes Scanner return the whole asset as one token, so the check
		// covers the entire file.
		assertTrue(new Scanner(html).useDelimiter("\\A").next().contains("function boostSpeed()"));
	}

	@Test
	public void boostRunsItsStepsThenOffersRestore()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		button(activity).performClick();
		assertFalse(button(activity).isEnabled());
		// Each step is put above the earlier lines, so the newest line comes first. Right after
		// the click only the first step has run, and the button stays disabled until the sequence
		// ends.
		assertEquals("Analysing...\nMonitoring Connection...", readout(activity));

		// Ten virtual seconds cover every delayed boost step. The last step calls the page's
		// boostSpeed(), which the first test shows index.html defines.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Done!\nBoosting...\nOptimizing Packets...\nConfiguring Hardware...\nAnalysing...\nMonitoring Connection...", readout(activity));
		assertEquals("javascript:boostSpeed()", shadowOf((WebView)activity.findViewById(R.id.wvMain)).getLastLoadedUrl());
		assertTrue(button(activity).isEnabled());
		assertEquals("Restore Defaults", button(activity).getText().toString());
	}

	@Test
	public void restoreRunsItsStepsThenOffersBoost()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		WebView page = (WebView)activity.findViewById(R.id.wvMain);
		button(activity).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		page.loadUrl("about:blank"); // so that only the restore's own call shows

		button(activity).performClick();
		assertFalse(button(activity).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Restore lines sit on top of the boost's lines, so only the start is compared. Five
		// seconds is expected to cover its shorter sequence.
		assertTrue(readout(activity).startsWith("Done!\nRestoring Configuration...\nAnalysing...\nDone!\nBoosting..."));
		// Restore is expected to end with the same page call as boost.
		assertEquals("javascript:boostSpeed()", shadowOf(page).getLastLoadedUrl());
		assertTrue(button(activity).isEnabled());
		assertEquals("Boost", button(activity).getText().toString());
	}

	@Test
	public void bannerGoesIntoAdContainer()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		AdView ad = (AdView)((LinearLayout)activity.findViewById(R.id.adContainer)).getChildAt(0);
		// Full width with automatic height is the adaptive banner size. isLoading shows a request
		// went out while the activity started.
		assertTrue(ad.getAdSize().isFullWidth() && ad.getAdSize().isAutoHeight());
		assertEquals("ca-app-pub-0000000000000000/0000000000", ad.getAdUnitId());
		assertTrue(ad.isLoading());
	}

	@Test
	public void firstBackDismissesInterstitialSecondLeaves()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The first back press is expected to be used up by the interstitial, so the activity
		// keeps running. Only the second finishes it.
		back(activity);
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}

	private static void back(MainActivity activity)
	{
		// Sends both the down and the up event, as a real press does, because back handling reacts
		// to the completed press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static Button button(MainActivity activity)
	{
		return (Button)activity.findViewById(R.id.btnBoost);
	}

	private static String readout(MainActivity activity)
	{
		return ((EditText)activity.findViewById(R.id.etReadout)).getText().toString();
	}
}
