/*
 * Stand-in for Leadbolt's interstitial ad SDK, which no registry serves.
 * It shows no ad and makes no network call: loadAd() reports the ad as loaded.
 */
package com.xhsxxsoqmxdefe;

import android.app.Activity;

public class AdController
{
	private AdListener listener;

	public AdController(Activity activity, String sectionId, AdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd()
	{
		listener.onAdLoaded();
	}

	public void destroyAd()
	{
	}
}
