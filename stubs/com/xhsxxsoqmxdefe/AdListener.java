/*
 * Stand-in for Leadbolt's interstitial ad SDK, which no registry serves:
 * the callbacks that MainActivity's listener implements.
 */
package com.xhsxxsoqmxdefe;

public interface AdListener
{
	void onAdAlreadyCompleted();
	void onAdCached();
	void onAdClicked();
	void onAdClosed();
	void onAdCompleted();
	void onAdFailed();
	void onAdLoaded();
	void onAdPaused();
	void onAdProgress();
	void onAdResumed();
}
