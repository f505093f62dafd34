/*
 * Runs the single screen: it sends analytics screen views, starts two ad networks, creates the
 * promotion helper that may show the rating or update dialog, and shows a local HTML page in a
 * WebView that ignores touches. The boost button toggles between two timed sequences that add
 * status lines to a text box and call boostSpeed() in the page; they change no device or network
 * settings. Ad views follow the activity's pause, resume and destroy calls, and the back key first
 * closes an open full-screen ad.
 */
package com.bravimex.apps.isb14;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.xhsxxsoqmxdefe.AdController;
import com.xhsxxsoqmxdefe.AdListener;

public class MainActivity extends Activity
{
	/* Leadbolt variables */
	private boolean leadboltClosed = false;
	private AdController myController;

	/* Admob variables */
	private AdView adView;
	private LinearLayout llAdContainer;


	private ApeAppsPromotion aap;

	private WebView wvMain;
	private EditText etReadout;
	private Button btnBooster;

	private boolean boostOn = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// start ads and tracking
		llAdContainer = findViewById(R.id.adContainer);
		runAnalytics();
		juiceUpLeadbolt();
		juiceUpAdmob();

		// The constructor may show the rating dialog and start the update check right away.
		aap = new ApeAppsPromotion(this);
		setTitle(getString(R.string.full_name));

		wvMain = findViewById(R.id.wvMain);
		etReadout = findViewById(R.id.etReadout);

		btnBooster = findViewById(R.id.btnBoost);
		btnBooster.setOnClickListener(boostClicked);
		etReadout.setText("Monitoring Connection...");

		WebSettings ws = wvMain.getSettings();
		ws.setJavaScriptEnabled(true);
		wvMain.setVerticalScrollBarEnabled(false);
		wvMain.setHorizontalScrollBarEnabled(false);
		wvMain.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true consumes every touch, so the page can only be changed from code.
				return true; // disables user interaction
			}
		});

		wvMain.loadUrl("file:///android_asset/html/index.html");
	}

	@Override
	public void onStart() { super.onStart(); }

	@Override
	public void onStop() { super.onStop(); }

	@Override
	public void onDestroy()
	{
		if (myController != null)
			myController.destroyAd();

	    if (adView != null)
	      adView.destroy();

	    super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onPause()
	{
		if (adView != null)
			adView.pause();

		super.onPause();
	}

	private void juiceUpAdmob()
	{
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		llAdContainer.addView(adView);

		// The builder registers the emulator as a test device, so ads there are test ads.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build(); // emulator
		adView.loadAd(adRequest);
	}

	private void juiceUpLeadbolt()
	{
		myController = new AdController(this, getString(R.string.leadbolt_ad), new AdListener()
		{
			public void onAdAlreadyCompleted() { }
			public void onAdCached() { }
			// The flag tracks whether the full-screen ad is still up; clicking, closing or failing
			// counts as closed, and a new load marks it open.
			public void onAdClicked() { leadboltClosed = true; }
			public void onAdClosed() { leadboltClosed = true; }
			public void onAdCompleted() { }
			public void onAdFailed() { leadboltClosed = true; }
			public void onAdLoaded() { leadboltClosed = false; }
			public void onAdPaused() { }
			public void onAdProgress() { }
			public void onAdResumed() { }
		});

		myController.loadAd();
	}

	/**
	 * While the ad is open, back destroys it and drops the controller; the next press then leaves
	 * the activity normally.
	 */
	public void onBackPressed()
	{
		if (myController != null && leadboltClosed == false)
		{
			myController.destroyAd();
			myController = null;
			leadboltClosed = true;
		}
		else
			super.onBackPressed();
	}

	private View.OnClickListener boostClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// New lines are put before the old text, so the newest status is on top.
			etReadout.setText("Analysing...\n" + etReadout.getText());

			if (boostOn)
				endBoost();
			else
				startBoost();
		}	
	};

	private void startBoost()
	{
		btnBooster.setEnabled(false);  // prevents multiple clicks
		boostOn = true;

		// Ticks come about once a second and the counter starts at 0, so the messages appear after
		// about one, four, five and seven seconds; the button stays disabled until the nine
		// seconds end.
		new CountDownTimer(9000, 1000)
		{
			private int tickCount = 0;

			@Override
			public void onTick(long millisUntilFinished)
			{
				switch (tickCount)
				{
					case 1:
						etReadout.setText("Configuring Hardware...\n" + etReadout.getText());
						break;
					case 4:
						etReadout.setText("Optimizing Packets...\n" + etReadout.getText());
						break;
					case 5:
						etReadout.setText("Boosting...\n" + etReadout.getText());
						break;
					case 7:
						etReadout.setText("Done!\n" + etReadout.getText());
						// Calls the page's script function; the same call is made when the boost
						// is ended.
						wvMain.loadUrl("javascript:boostSpeed()");
						break;
				}
				
				tickCount++;
			}

			@Override
			public void onFinish()
			{
				btnBooster.setEnabled(true);
				btnBooster.setText("Restore Defaults");
			}
		}.start();  
	}

	private void endBoost()
	{
		btnBooster.setEnabled(false);
		boostOn = false;

		// A shorter run of four seconds: status lines at ticks 1 and 2, then the button is
		// re-enabled and labelled for the next boost.
		new CountDownTimer(4000, 1000)
		{
			private int tickCount = 0;

			@Override
			public void onTick(long millisUntilFinished)
			{
				switch (tickCount)
				{
					case 1:
						etReadout.setText("Restoring Configuration...\n" + etReadout.getText());
						break;
					case 2:
						etReadout.setText("Done!\n" + etReadout.getText());
						wvMain.loadUrl("javascript:boostSpeed()");
						break;
				}

				tickCount++;
			}

			@Override
			public void onFinish()
			{
				btnBooster.setEnabled(true);
				btnBooster.setText("Boost");
			}
		}.start();  
	}

	private void runAnalytics()
	{
		// Sends the same screen name, built from the app name and this class name, to both the app
		// and global trackers.
		Tracker t = ((ISBApp)getApplication()).getTracker(ISBApp.TrackerName.APP_TRACKER);
		t.setScreenName(getString(R.string.app_name) + " - " + getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());

		t = ((ISBApp)getApplication()).getTracker(ISBApp.TrackerName.GLOBAL_TRACKER);
		t.setScreenName(getString(R.string.app_name) + " - " + getClass().getName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}

}
