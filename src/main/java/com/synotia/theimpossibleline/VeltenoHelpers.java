package com.synotia.theimpossibleline;

import android.content.Intent;

import com.rentavik.lib.conveniencelayer.RentavikAnimatedBanner;
import com.flurry.android.FlurryAgent;
import com.prineren.pixelboost.PixelboostHelpers;

import java.util.HashMap;

public class VeltenoHelpers
{
	/**
	 * Shared across calls: entries build up until the next flurryLogEventWithParams, and a
	 * repeated key keeps only the latest value.
	 */
	static public HashMap<String, String> flurryParams = new HashMap<String, String>();
	
	/**
	 * Displays a selected interstitial
	 */
	static public void showInterstitial(final int id)
	{
		// Posted to the UI thread, so this returns before the ad is shown.
		PixelboostHelpers.mainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Ids other than 0, 1 and 2 are ignored.
				switch (id)
				{
					case 0:
						PixelboostHelpers.mainActivity.interstitial_a.showAd();
						break;
					case 1:
						PixelboostHelpers.mainActivity.interstitial_b.showAd();
						break;
					case 2:
						PixelboostHelpers.mainActivity.interstitial_c.showAd();
						break;
					default:						
						break;
				}
			}
		});
	}
	
	/**
	 * Gets whether a certain interstitial is ready to be displayed
	 * 
	 * @return true if the interstitial is ready to be displayed
	 */
	static public boolean isInterstitialReady(int id)
	{
		// Stays false for any id other than 0, 1 or 2.
		boolean result = false;
		
		// Unlike showInterstitial, this runs on the calling thread.
		switch (id)
		{
			case 0:
				result = PixelboostHelpers.mainActivity.interstitial_a.hasCachedAd();
				break;
			case 1:
				result = PixelboostHelpers.mainActivity.interstitial_b.hasCachedAd();
				break;
			case 2:
				result = PixelboostHelpers.mainActivity.interstitial_c.hasCachedAd();
				break;
			default:						
				break;
		}
		
		return result;
	}
	
	/**
	 * Gets whether the COPPA check has passed
	 */
	static public boolean hasCoppaPassed()
	{
		return PixelboostHelpers.mainActivity.coppaPassed;
	}

	/**
	 * Gets whether a banner ad is currently being displayed
	 * 
	 * @return true if a banner ad is being displayed
	 */
	static public boolean isBannerAdShowing()
	{
		// Counts as showing from ShowTriggered onward, so this depends on the declaration order of
		// RentavikAnimatedBanner.State; a state placed after ShowTriggered would also read as
		// showing.
		return PixelboostHelpers.mainActivity.banner.getState().ordinal() >= RentavikAnimatedBanner.State.ShowTriggered.ordinal();
	}

	/**
	 * Hides the banner ad
	 */
	static public void hideBannerAd()
	{
		PixelboostHelpers.mainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				PixelboostHelpers.mainActivity.banner.hideAd();
			}
		});
	}

	/**
	 * Shows the banner ad
	 */
	static public void showBannerAd()
	{
		PixelboostHelpers.mainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				PixelboostHelpers.mainActivity.banner.showAd();
			}
		});
	}
	
	/**
	 * Opens the EULA activity
	 */
	static public void showEula()
	{
		Intent intent = PixelboostHelpers.mainActivity.terms.intentForEndUserLicenseAgreement();
		PixelboostHelpers.mainActivity.startActivity(intent);
	}
	
	/**
	 * Opens the Privacy Policy activity
	 */
	static public void showPrivacy()
	{
		Intent intent = PixelboostHelpers.mainActivity.terms.intentForPrivacyPolicy();
		PixelboostHelpers.mainActivity.startActivity(intent);
	}
	
	/**
	 * Opens the Terms of Service activity
	 */
	static public void showTerms()
	{
		Intent intent = PixelboostHelpers.mainActivity.terms.intentForTermsOfService();
		PixelboostHelpers.mainActivity.startActivity(intent);
	}
	
	/**
	 * Sets a Flurry event parameter ready for the next logged event
	 * 
	 * @param key the param key
	 * @param value the param value
	 */
	static public void flurryAddParam(String key, String value)
	{
		flurryParams.put(key, value);
	}
	
	/**
	 * Logs a Flurry event with parameters
	 * 
	 * @param eventName the event name
	 */
	static public void flurryLogEventWithParams(String eventName)
	{
		FlurryAgent.logEvent(eventName, flurryParams);
		// Cleared after logging so these parameters don't carry into the next event;
		// flurryLogEvent leaves them in place.
		flurryParams.clear();
	}
	
	/**
	 * Logs a Flurry event without parameters
	 * 
	 * @param eventName the event name
	 */
	static public void flurryLogEvent(String eventName)
	{
		FlurryAgent.logEvent(eventName);
	}
}
