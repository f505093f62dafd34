/*
 * Sets up store links for rating, sharing and featuring apps, and on each launch decides whether
 * to ask the user for a rating or to check a server for an update. The constructor does all the
 * work: it picks a platform from string resources and the device's store handlers, builds the
 * links, then reads and advances two launch counters kept in the "prefs" preferences. The rating
 * dialog reads and resets the same counter the constructor writes. The update check runs in the
 * background and shows a download dialog on the UI thread only when the reply is a link to the
 * same store.
 */
package com.bravimex.apps.isb14;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class ApeAppsPromotion
{
    private Context context = null;
    private String applicationName = null;
    private String packageName = null;
    private String platform = null;
    private String shareURL = null;
    private String rateURL = null;
    private String featuredPrefix = null;
    /**
     * Both values, together with the platform, are sent as query parameters in the update check.
     */
    private String applicationID = null;
    private String applicationVersion = null;
    /**
     * Launch counter loaded from and saved back to preferences; the rating dialog sets it to -2 to
     * delay the next prompt.
     */
    private int run_count = 0;
    private int gPlayCode = 0;

    public ApeAppsPromotion(Context cntxt)
    {
 		context = cntxt;
		applicationName = context.getString(R.string.app_name);
        applicationID = context.getString(R.string.ape_market_id);
        applicationVersion = context.getString(R.string.app_version);
 		packageName = context.getString(R.string.android_market_package);
 		platform = context.getString(R.string.current_platform);
		
 		// Set to 1 when some installed activity from the Play Store package handles market: links.
 		if (hasGooglePlayMarket())
 			gPlayCode = 1;
 		
 		// Play Store links need that handler, so such a device falls back to the vendor site links
 		// of platform "1".
 		if (platform.contentEquals("2") && gPlayCode == 0)  // google play on a non-google play device won't play nice
 			platform = "1";

 		// set up the urls for rate, feature, and share
 		if (platform.contentEquals("1"))
 		{
 	 		rateURL = "http://store.vendor.example/app.php?app=" + applicationID;
 	 		shareURL = "http://store.vendor.example/app.php?app=" + applicationID;
 	 		featuredPrefix = "http://store.vendor.example/app.php?app=";
 		}
		
 		if (platform.contentEquals("2"))
 		{
 	 		rateURL = "market://details?id=" + packageName;
 	 		shareURL = "http://play.google.com/store/apps/details?id=" + packageName;
 	 		featuredPrefix = "market://details?id=";
 		}
		
 		if (platform.contentEquals("3"))
 		{
 	 		rateURL = "amzn://apps/android?p=" + packageName;
 	 		shareURL = "http://www.amazon.com/gp/mas/dl/android?p="  + packageName;
 	 		featuredPrefix = "amzn://apps/android?p=";
 		}
 	     
 		// Get our per-application metrics values
 	    SharedPreferences app_preferences;
 	    app_preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
 	    int checkForUpdatesCount = app_preferences.getInt("updateCount", 0);
 	    run_count = app_preferences.getInt("run_count", 0);

 	    // When the app is first run, run_count == 0, then '1' on the second run
 	    // once 'updateCount' is > 5, run the 'check for update' function
 	    // We also track the first run by setting the value of stat_first_run to '1' after it is first seen
 	    String stat_first_run = app_preferences.getString("stat_first_run", "0");
 	    // Writes the flag once, on the first launch that finds it unset; the flag is not read
 	    // anywhere else in this class.
 	    if (stat_first_run.contentEquals("0"))
 	    {
 	    	SharedPreferences.Editor editor = app_preferences.edit();
 	    	editor.putString("stat_first_run", "1");
 	    	editor.commit();
 	    }
 	    	
 	    // Trace from a fresh install: launches read 0, 1 and then 2, which prompts, sets 6 and
 	    // stores 7; from then on the stored count only grows, so the prompt returns only if the
 	    // dialog resets it.
 	    if (run_count == 2 || run_count == 5)
 	    {
 	    		ping_for_rate();
 	    	run_count = 6;
 	    }

 	    
 	    // The counter starts at 0 and is never reset, so launches one to six read 0 to 5 and skip
 	    // the check, and the seventh and every later launch run it.
 	    if (checkForUpdatesCount > 5)
 	    {
 			new checkForUpdate().execute();
 	    }
 	    
 	    // Both counters are saved after the checks, so the dialog shown above is still open when 7
 	    // is written; a later reset then overwrites it.
 	    checkForUpdatesCount ++;
 	    run_count ++;
 	    
 	    SharedPreferences.Editor editor = app_preferences.edit();
 	    editor.putInt("run_count", run_count);
 	    editor.putInt("updateCount", checkForUpdatesCount);
 	    editor.commit();
    }

	public String getPlatform()
	{ return platform; }

	public String getRateURL()
	{ return rateURL; }
 	
	public String getShareURL()
	{ return shareURL; }

	public String getFeaturePrefix()
	{ return featuredPrefix; }

	/**
	 * The dialog is shown without blocking, so the constructor carries on and saves its counters
	 * before the user answers.
	 */
	private void ping_for_rate()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Please Rate " + applicationName);
		builder.setCancelable(true);
		builder.setPositiveButton("Sure thing!",
				new DialogInterface.OnClickListener()
				   {
					    public void onClick(DialogInterface dialog, int whichButton)
					    {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Opens the platform's rate link; it is null when the platform code is
							// not 1, 2 or 3.
							intent.setData(Uri.parse(rateURL));
							context.startActivity(intent);
					    }
				});

		builder.setNegativeButton("No way, loser!",
				new DialogInterface.OnClickListener()
				   {
					    public void onClick(DialogInterface dialog, int whichButton)
					    { resetRunCount(); }
				});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{ resetRunCount(); }
			});
		
	    builder.setMessage("Hi!  Thanks for using " + this.applicationName + ".  Would you please rate/comment it in the Market for me?  I'd love you forever.  Also, I update frequently, so leave suggestions in the market on how to improve the app.  Thanks!");
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Declining or cancelling stores -2; the next launches read -2, -1, 0, 1 and then 2, so the
	 * prompt returns on the fifth launch after the reset.
	 */
	private void resetRunCount()
	{
 		run_count = -2;
 	    SharedPreferences app_preferences;
 	    app_preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
 	    SharedPreferences.Editor editor = app_preferences.edit();
 	    editor.putInt("run_count", run_count);
 	    editor.commit();
	}

	/**
	 * A substring match is used, so any handler whose package name contains the Play Store package
	 * counts.
	 */
	public boolean hasGooglePlayMarket()
	{
		boolean ret = false;
		for (ResolveInfo inf : getMarketHandlers())
		{
			if (inf.activityInfo.packageName.indexOf("com.android.vending") != -1)
			{
				ret = true;
				break;
			}
		}
		return ret;
	}	
	
	/**
	 * Queries with no flags for activities that can view a market: search link; the query text
	 * itself is not used.
	 */
	public List<ResolveInfo> getMarketHandlers()
	{
		Intent dummy = new Intent();
		dummy.setAction(Intent.ACTION_VIEW);
		dummy.setData(Uri.parse("market://search?q=foo"));
		return context.getPackageManager().queryIntentActivities(dummy, 0);
	}

	// an update link is opened only where it points at this platform's store, as the rate and share links do
	private boolean isStoreLink(Uri link)
	{
		for (String store : new String[] { rateURL, shareURL })
		{
			Uri known = Uri.parse(store);
			if (known.getScheme().equals(link.getScheme()) && known.getHost().equals(link.getHost()))
				return true;
		}
		return false;
	}

	private class checkForUpdate extends AsyncTask<String, Void, String>
	{
	    @Override
	    protected String doInBackground(String... params)
	    {
	    	// Stays "fail" when the connection or the read throws, which the dialog step treats
	    	// like no update.
	    	String response = "fail";
			BufferedReader in = null;
			try
			{
				URL url = new URL("http://store.vendor.example/app_resources/new_check_for_updates.php?a="+applicationID+"&v="+applicationVersion+"&p="+platform);
				URLConnection conn = url.openConnection();
				in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// Only the first line of the reply is used; readLine gives null when the reply is
				// empty.
				response = in.readLine();
			} catch (Exception ex) {}    
			finally
			{
				try { if (in != null) in.close(); } catch (Exception ex) {}
			}
			return response;
	    }

	    @Override
	    protected void onPostExecute(final String result)
	    {
	    	// The dialog is skipped for an error, for "current", for a blank reply and for any
	    	// link whose scheme and host differ from the rate and share links.
	    	if (result == null || result.contentEquals("fail") || result.contentEquals("current") || result.trim().length() < 1 || !isStoreLink(Uri.parse(result)))
	    		return;
	    	
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Update Available");
			builder.setCancelable(true);
			builder.setPositiveButton("Download",
					new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int whichButton)
					    {
					    	// The server's reply is opened as the download link as it stands.
					    	Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
							context.startActivity(goToMarket);			
					    }
					});

			builder.setNegativeButton("No Thanks",
					new DialogInterface.OnClickListener()
					   {
						    public void onClick(DialogInterface dialog, int whichButton) {}
					   }
						);
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) {}
				}	);
			
		    builder.setMessage("There is an update available for this app!  Download?");
			AlertDialog ad = builder.create();
			ad.show();
	    }
	}
}
