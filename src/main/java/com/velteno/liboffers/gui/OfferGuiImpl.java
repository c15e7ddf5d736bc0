package com.velteno.liboffers.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewOpenGLImpl;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class OfferGuiImpl implements ViewControllerDelegate, OfferGui {
	private static final String LOG_TAG = "OffersGUI";

	private static final Integer DEFAULT_MAXIMUM_NUMBEROFBUBBLES_TO_DISPLAY = 3;
	private static final Integer DEFAULT_MAXIMUM_NUMBEROFBUBBLES_TAP_TO_RELEASE = 1;

	private static final double BUBBLE_RELEASE_TIME = 5.0; // time between releasing offers when more offers are available but not all offers are being released on load
	private static final double BUBBLE_AUTORELEASE_TIME = 1.1; // must allow a certain amount of time between releasing auto release offers
	private static final double BUBBLE_AUTORELEASE_FIRSTBUBBLE_MINIMUM_DELAYTIME = 0.5;

	private OfferSession.OffersCorner cornerToDisplayFrom;
	private OfferSession.OffersFrameInterval frameInterval;
	private OfferSession.OffersUpdateMethod updateMethod;
	private boolean cornerBubbleVisible;
	
	private WeakReference<OfferGuiSession> offerGuiSession = new WeakReference<OfferGuiSession>(null);
	private OfferGuiTelemetryHandler offerGuiTelemetryHandler;
	private WeakReference<OfferGuiDeactivateListener> deactivationListener = new WeakReference<OfferGuiDeactivateListener>(null);
	private OfferConfig offerConfig;

	private BubbleViewController offerGUIViewController;
	private Context context;

	private List<HashMap<String, Object>> offersReleaseList = new ArrayList<HashMap<String, Object>>(); // keeps track of offers that have been released for display (used to ensure releases are spaced apart)
	private HashMap<String, Object> offerInitialisationData;

	private OfferGuiImpl.OfferGuiBroadcastReceiver receiver;

	public OfferGuiImpl(Context context) {
		super();
		this.context = context;
	}

	private void addOfferGUIViewToActivity(Activity activity) {
		OffersLog.d(LOG_TAG, "addOfferGUIViewToActivity: " + activity.toString(), true, true);

		// The controller is added as a View filling the whole window, so every
		// BubbleViewController used here must also be a View.
		activity.getWindow().addContentView((View)offerGUIViewController, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Schedules the auto-release bubbles 1.1 s apart, the first at least 0.5 s after the earliest
	 * allowed slot. Example with an empty release list and 2 bubbles: releases at 0.5 s and 1.6 s,
	 * and 2.7 s is returned. The return value is the slot after the last bubble, which
	 * showNextOffer uses as the corner tap delay. Delays are fixed when this is called, but each
	 * release still checks the limits and may be skipped.
	 */
	private double attemptReleaseOfAutoReleaseOffers(Integer numberOfAutoReleaseBubblesToDisplay) {
		double delayTimeToRelease = calculateDelayTimeForRelease(BUBBLE_AUTORELEASE_TIME);
		delayTimeToRelease += BUBBLE_AUTORELEASE_FIRSTBUBBLE_MINIMUM_DELAYTIME;
		// A count of zero or less schedules nothing and returns the first-slot delay alone.
		for (int i = 0; i < numberOfAutoReleaseBubblesToDisplay; i++) {
			attemptReleaseOfAutoReleasedOfferAfterDelay(delayTimeToRelease);
			delayTimeToRelease += BUBBLE_AUTORELEASE_TIME;
		}

		return delayTimeToRelease;
	}

	private void attemptReleaseOfAutoReleasedOfferAfterDelay(double delay) {
		OffersLog.d(LOG_TAG, "Attempting to release auto-release offer with " + delay + " seconds delay");
		if (canReleaseOfferAsCornerTap(false)) {
			releaseNextOfferAsCornerTap(false, delay);
		}
		else {
			OffersLog.d(LOG_TAG, "Unable to release auto-release offer yet");
		}
	}

	private void attemptReleaseOfCornerTapOfferAfterDelay(double delay) {
		OffersLog.d(LOG_TAG, "Attempting to release corner tap offer with " + delay + " seconds delay");
		if (canReleaseOfferAsCornerTap(true)) {
			releaseNextOfferAsCornerTap(true, delay);
		}
		else {
			OffersLog.d(LOG_TAG, "Unable to release corner tap offer yet");
		}
	}

	/**
	 * Collects the IDs of every offer released so far. The session receives them as a filter, so
	 * the same offer is not released twice. Entries without an offer are skipped.
	 */
	private ArrayList<String> buildOffersReleasedFilterArray() {
		ArrayList<String> offersToFilter = new ArrayList<String>(offersReleaseList.size());
		for (HashMap<String, Object> offersReleaseData : offersReleaseList) {
			Offer offer = (Offer)offersReleaseData.get("offer");
			if (offer != null) {
				offersToFilter.add(offer.getId().toString());
			}
		}
		return offersToFilter;
	}

	/**
	 * Spacing rule: a release may start no earlier than the newest release's own delay plus the
	 * given gap, counted from when that release was scheduled. Example: the newest entry has a
	 * delay of 2.0 s, the gap is 5.0 s and it was scheduled 3.0 s ago, so the result is 4.0 s.
	 * Once more than 7.0 s have passed, the result is 0. Only the newest entry counts, and an
	 * empty list gives 0.
	 */
	private double calculateDelayTimeForRelease(double timeToWaitBetweenBubbleReleases) {
		double delayTime = 0.0;

		if (offersReleaseList.size() > 0) {
			HashMap<String, Object> lastOfferToRelease = offersReleaseList.get(offersReleaseList.size() - 1);
			if (lastOfferToRelease != null) {
				// Determine the time since the last bubble was released
				Date dateOfRelease = (Date)lastOfferToRelease.get("timestamp");
				// This cast relies on every entry coming from releaseNextOfferAsCornerTap, which
				// boxes the double delay as a Double and always stores all three keys.
				double releaseDelayAmountForOffer = (Double)lastOfferToRelease.get("delay");
				double durationSinceLastOfferReleased = (double)(new Date().getTime() - dateOfRelease.getTime()) / 1000.0;
				OffersLog.d(LOG_TAG, "Time since last release: " + durationSinceLastOfferReleased);
				if (durationSinceLastOfferReleased > (releaseDelayAmountForOffer + timeToWaitBetweenBubbleReleases)) {
					delayTime = 0.0;
				}
				else {
					// Calculate the delay time that we need to display the next offer before
					delayTime = (releaseDelayAmountForOffer + timeToWaitBetweenBubbleReleases) - durationSinceLastOfferReleased;
				}
			}
		}

		return delayTime;
	}

	private boolean canReleaseOfferAsCornerTap(boolean isCornerTap ) {

		boolean offerAvailable;
		// If we have not reached the maximum number of bubbles to display, add another one
		if (offerGUIViewController.numberOfBubblesActive() < maximumNumberOfOffersToDisplay()) {
			// Check if any offers are available
			if (offerGUISessionOfferDataAvailable()) {
				// If the offer is a corner tap, we can only release a maximum of one corner bubble
				if (isCornerTap) {
					// At most one corner tap bubble may be visible at a time. The flag is cleared
					// by showNextOffer and onViewControllerCleanupComplete.
					if (!cornerBubbleVisible) {
						offerAvailable = true;
					}
					else  {
						offerAvailable = false;
						OffersLog.d(LOG_TAG, "Corner offer already visible when trying to release another corner tap offer");
					}
				}
				else {
					offerAvailable = true;
				}
			}
			else {
				offerAvailable = false;
				OffersLog.d(LOG_TAG, "No more offers to display when trying to release");
			}
		}
		else {
			offerAvailable = false;
			OffersLog.d(LOG_TAG, "Max number of offers to display reached when trying to release");
		}
		return offerAvailable;
	}

	/**
	 * Built with the application rather than the activity as its context.
	 */
	private BubbleViewController createOfferGUIViewControllerInstance(Activity activity) {
		return new BubbleViewControllerOpenGLImpl(activity.getApplication());
	}

	private void determineIfAnyOffersShouldBeDisplayed() {
		OffersLog.d(LOG_TAG, "determineIfAnyOffersShouldBeDisplayed");

		if (offerGUIViewController == null) {
			OffersLog.d(LOG_TAG, "No view controller setup when trying to determine if any bubbles should be displayed");
		}
		else {
			try {
				if (offerGUIViewController.numberOfBubblesActive() < maximumNumberOfOffersToDisplay()) {
					// Check to see how many offers we still need to release manually
					int numberOfOffersReleased = offersReleaseList.size();
					// Nothing in this class removes entries from the release list. Once the total
					// released reaches the configured auto-release count, every later pass takes
					// the corner tap branch below.
					int numberOfOffersToAutoRelease = numberOfOffersToAutoRelease() - numberOfOffersReleased;
					if (numberOfOffersToAutoRelease > 0) {
						// Check if ordered offers are enabled then need to check if offers for all of the offers to release.
						boolean offersAvailable;
						if (releaseOffersInOrder()) {
							offersAvailable = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(numberOfOffersToAutoRelease);
						}
						else {
							offersAvailable = true;
						}
						// The check posted below repeats until one of four things happens: the
						// released count reaches the auto-release count, the bubble limit is
						// reached, ordered offers are not ready, or no offer could be released (the
						// session's next offer data update checks again). new Handler() binds to
						// the calling thread's Looper, so this must run on a thread that has one.
						if (offersAvailable) {
							// Attempt to release the auto-release offers
							attemptReleaseOfAutoReleaseOffers(numberOfOffersToAutoRelease);

							// Check again once the currently queued messages have been handled
							if (offersReleaseList.size() > numberOfOffersReleased) {
								new Handler().post(new Runnable() {
									public void run() {
										determineIfAnyOffersShouldBeDisplayed();
									}
								});
							}
						}
					}
					else {
						// Check if ordered offers are enabled then need to check if offers for all of the offers to release.
						boolean offersAvailable;
						if (releaseOffersInOrder()) {
							offersAvailable = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(1);
						}
						else {
							offersAvailable = true;
						}
						if (offersAvailable) {
							// Otherwise try to release off a corner tap offer after a delay
							attemptReleaseOfCornerTapOfferAfterDelay(calculateDelayTimeForRelease(BUBBLE_RELEASE_TIME));
						}
					}
				}
				else {
					OffersLog.d(LOG_TAG, "Max number of offers to display reached");
				}
			}
			catch(Throwable t) {
				// Catching Throwable stops a failure here from escaping the posted runnables onto
				// the looper thread.
				OffersLog.e(LOG_TAG, "Exception occurred when trying to determine the next offers to show - " + t);
				t.printStackTrace();
			}
		}
	}

	private BubbleView findOfferGUIView(Activity activity) {
		BubbleView offerGUIView = null;
		try {
			// The id is looked up by name at run time. A view of another type under that id fails
			// the cast, which is logged and gives null.
			int contentViewID = activity.getResources().getIdentifier("VeltenoBubbleView", "id", activity.getApplicationContext().getPackageName());
			offerGUIView = (BubbleView) activity.findViewById(contentViewID);
		} catch (Throwable t) {
			OffersLog.e(LOG_TAG, "Exception occurred whilst checking for View in layout: " + t.getLocalizedMessage());
			t.printStackTrace();
		}
		return offerGUIView;
	}

	private BubbleViewController findOfferGUIViewController(Activity activity) {
		BubbleViewController offerGUIViewController = null;
		try {
			int contentViewID = activity.getResources().getIdentifier("VeltenoBubbleViewController", "id", activity.getApplicationContext().getPackageName());
			offerGUIViewController = (BubbleViewController) activity.findViewById(contentViewID);
		} catch (Throwable t) {
			OffersLog.w(LOG_TAG, "Exception occurred whilst checking for ViewController in layout: " + t.getLocalizedMessage());
			t.printStackTrace();
		}
		return offerGUIViewController;
	}

	private void loadOfferInitialisationData() {
		try {
			String resourcePath = "data/layout";
			if (DeviceUtils.isRunningOnTabletDevice(context).booleanValue()) {
				resourcePath = "data/layout-large";
			}

			// The loaded map replaces the defaults entirely rather than merging into them. If
			// loading throws, the defaults set just before are kept.
			offerInitialisationData = offerInitialisationDataFromFile("bubble.xml", resourcePath);
		}
		catch (Exception e) {
			OffersLog.e("Offers", "Failed to load initialisation data from theme");
			OffersLog.e("Offers", "Error: " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	private boolean offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(int numberOfOffersToDisplay) {

		ArrayList<String> filteredOfferIds = buildOffersReleasedFilterArray();

		boolean result = false;

		OfferGuiSession offerSession = offerGuiSession.get();
		if (offerSession != null) {
			result = offerSession.areOffersWithCountReadyInOrder(numberOfOffersToDisplay, filteredOfferIds);
		}

		return result;
	}

	private Boolean offerGUISessionHasOfferBeenDisplayed(String offerId) {

		Boolean result = false;

		OfferGuiSession offerSession = offerGuiSession.get();
		if (offerSession != null) {
			result = offerSession.hasOfferBeenDisplayed(offerId);
		}

		return result;
	}

	private Offer offerGUISessionNextOfferDataFromListUsingFilter(ArrayList<String> filteredOfferIds) {

		Offer result = null;

		OfferGuiSession offerSession = offerGuiSession.get();
		if (offerSession != null) {
			result = offerSession.nextOfferDataFromListUsingFilter(filteredOfferIds);
		}

		return result;
	}

	private boolean offerGUISessionOfferDataAvailable() {

		boolean result = false;

		OfferGuiSession offerSession = offerGuiSession.get();
		if (offerSession != null) {
			result = offerSession.offerDataAvailable();
		}

		return result;
	}

	private Integer offerGUISessionRemainingNewOffersToDisplay() {

		Integer result = 0;

		OfferGuiSession offerSession = offerGuiSession.get();
		if (offerSession != null) {
			result = offerSession.remainingNewOffersToDisplay();
		}

		return result;
	}

	private HashMap<String, Object> offerInitialisationDataFromFile(String settingsFile, String resourcePath) {
		Theme activeTheme = ThemeManager.getInstance().activeTheme();
		if (activeTheme == null) {
			// Caught by loadOfferInitialisationData, which then leaves the default settings in
			// place.
			throw(new IllegalStateException("Failed to get active bundle when trying to load offer initialisation data"));
		}

		return activeTheme.hashMapWithContentsOfXMLFile(settingsFile, context, resourcePath);
	}

	private void releaseNextOfferAsCornerTap(Boolean isCornerTap, double delayTimeInSeconds) {
		OffersLog.d(LOG_TAG, "Releasing offer: [" + isCornerTap + "][" + delayTimeInSeconds + "]");

		// Retrieve the next offer that we need to show
		ArrayList<String> filteredOfferIds = buildOffersReleasedFilterArray();
		Offer nextOffer = offerGUISessionNextOfferDataFromListUsingFilter(filteredOfferIds);
		if (nextOffer != null) {
			// Release the next offer
			releaseOffer(nextOffer, delayTimeInSeconds, isCornerTap);

			Date dateNow = new Date();
			HashMap<String, Object> offerDisplayData = new HashMap<String, Object>(3);
			offerDisplayData.put("offer", nextOffer);
			offerDisplayData.put("timestamp", dateNow);
			offerDisplayData.put("delay", delayTimeInSeconds);
			offersReleaseList.add(offerDisplayData);

			if (isCornerTap) {
				cornerBubbleVisible = true;
			}
		}
		else {
			OffersLog.d(LOG_TAG, "Offer data available but no offer ready for release");
		}
	}

	private void releaseOffer(Offer nextOffer, double introDelayTime, boolean isCornerTap) {
		OffersLog.d(LOG_TAG, "releaseOffer");

		try {
			// The copy keeps per-offer keys out of the shared template, so each release starts
			// from the theme settings.
			HashMap<String, Object> bubbleDataToUpdate = new HashMap<String, Object>(offerInitialisationData); // copy the offer data, so a new offer is created

			// Insert the offer specific data
			if (isCornerTap) {
				// Only ever stored as true; auto-release bubbles carry no tapToRelease key.
				bubbleDataToUpdate.put("tapToRelease", isCornerTap);
			}
			bubbleDataToUpdate.put("introDelayTime", introDelayTime);
			bubbleDataToUpdate.put("corner", cornerToDisplayFrom);
			// Scale the size and offset of the bubbles, given the scaleFactor retrieved from the offers config
			bubbleDataToUpdate.put("sizeScaleFactor", sizeScaleFactor());
			bubbleDataToUpdate.put("cornerOffsetScaleFactor", cornerOffsetScaleFactor());
			// This is null once the session has been collected.
			bubbleDataToUpdate.put("guiSession", offerGuiSession.get());
			bubbleDataToUpdate.put("telemetryHandler", offerGuiTelemetryHandler);
			offerGUIViewController.updateBubbleViewForOffer(nextOffer, bubbleDataToUpdate);
		}
		catch(Throwable e) {
			OffersLog.d(LOG_TAG, "Error when trying to release the next offer");
			e.printStackTrace();
		}
	}

	private void removeBadgeNotification() {
		offerGUIViewController.removeBadgeNotification();
	}

	private void setupOfferInitialisationData() {
		// Create initial settings and then overwrite with data from the theme, as default settings will be used if the theme data is not found
		setupOfferInitialisationDataWithDefaults();

		loadOfferInitialisationData();
	}

	private void setupOfferInitialisationDataWithDefaults() {
		HashMap<String, Object> data = new HashMap<String, Object>(26);

		data.put("image", "bubble_bg.png");
		data.put("reflection", "bubble_fg.png");
		data.put("popSprayImage", "pop_particle.png");
		data.put("popSplashImage", "pop_splash.png");
		data.put("cornerHighlightImage", "bubble_highlight.png");
		data.put("reflectionsEnabled", true);
		data.put("size", 128.0f);
		data.put("speed", 30.0f);
		data.put("rotationRateZ", 4.0f);
		data.put("releaseSpeed", 1000.0f);
		data.put("releaseAngle", 45.0f);

		// Corner Pulse Icon Data
		data.put("iconScale", 0.65f);
		data.put("cornerPulseIconEnabled", true);
		data.put("cornerPulseIconTimer", 5.0f);
		data.put("cornerPulseIconCount", 2);

		// Bubble Wobble Data
		data.put("floatingPopMethod", 1);
		data.put("floatingWobbleXAmplitude", 10.25f);
		data.put("floatingWobbleXFrequency", 2.25f);
		data.put("floatingWobbleYAmplitude", 8.75f);
		data.put("floatingWobbleYFrequency", 4.75f);
		data.put("collisionToNodeAmplitude", 5.0f);
		data.put("collisionToNodeFrequency", 50.0f);
		data.put("floatingSpeedDampen", 0.9f);

		// Bubble Angle Data
		data.put("floatingAngleChangeEnabled", true);
		data.put("floatingAngleChange", 35.0f);
		data.put("floatingAngleChangeTime", 1.0f);

		offerInitialisationData = data;
	}

	/**
	 * Example: a limit of 3 and 1 active bubble give 2 spots, so the count is 3. It is then capped
	 * by the remaining new offers, so a session reporting 2 makes the badge read "2". A count of 0
	 * or less, or an offer already displayed, leaves the badge unchanged.
	 */
	private void updateBadgeNotificationForOffer(String offerId) {
		int numberOfActiveBubbles = offerGUIViewController.numberOfBubblesActive();
		int numberOfSpotsInView = maximumNumberOfOffersToDisplay() - numberOfActiveBubbles;
		int numberOfNewOffersAvailable = numberOfSpotsInView + 1;

		// Limit the number of offers that can be displayed if
		// the number of new offers available is less than the
		// remaining available spaces in the view
		if (numberOfNewOffersToDisplay() < numberOfNewOffersAvailable) {
			numberOfNewOffersAvailable = numberOfNewOffersToDisplay();
		}

		if (numberOfNewOffersAvailable > 0 && !offerGUISessionHasOfferBeenDisplayed(offerId)) {
			HashMap<String, Object> updateBadgeData = new HashMap<String, Object>(2);
			updateBadgeData.put("identifier", "update");
			updateBadgeData.put("corner", cornerToDisplayFrom);
			updateBadgeData.put("text", Integer.toString(numberOfNewOffersAvailable));

			offerGUIViewController.updateBadgeNotification(updateBadgeData);
		}
	}

	/**
	 * Retrieves the maximum number of offers that should be displayed from the current session's offers config
	 * @return The maximum number of offers that should be displayed at any time
	 */
	public int maximumNumberOfOffersToDisplay() {
		// Without a config the limit is 3 bubbles.
		int maximumNumberOfOffersToDisplay = DEFAULT_MAXIMUM_NUMBEROFBUBBLES_TO_DISPLAY;
		if (offerConfig != null) {
			maximumNumberOfOffersToDisplay = offerConfig.getNumberOfOffers();
		}

		return maximumNumberOfOffersToDisplay;
	}

	/**
	 * Retrieves the number of new offers that should be displayed from the current session's offer data
	 * @return int - the number of new offers to display
	 */
	public int numberOfNewOffersToDisplay() {
		return offerGUISessionRemainingNewOffersToDisplay();
	}

	/**
	 * Retrieves the number of offers to auto release
	 * @return the number of offers to release straight away at any time
	 */
	public int numberOfOffersToAutoRelease() {
		// Without a config nothing is auto-released, but corner taps still release bubbles.
		int numberOfOffersToRelease = 0;
		if (offerConfig != null) {
			numberOfOffersToRelease = offerConfig.getNumberOfOffersAutoReleased();
		}

		return  numberOfOffersToRelease;
	}

	/**
	 * Retrieves the number of offers to release from the corner at a time
	 * @return the number of offers to release from the corner tap at any time
	 */
	public int numberOfOffersToReleaseFromTheCorner() {
		int numberOfOffersToRelease = DEFAULT_MAXIMUM_NUMBEROFBUBBLES_TAP_TO_RELEASE;
		if (offerConfig != null) {
			numberOfOffersToRelease = offerConfig.getNumberOfOffersCornerTap();
		}

		// Clamped to at least 1, so a corner tap always asks for one bubble even when the config
		// gives 0 or less.
		numberOfOffersToRelease = Math.max(numberOfOffersToRelease, 1);
		return numberOfOffersToRelease;
	}

	public void offerActivated(Intent intent) {
		// Determine if any offers should be displayed a while
		// after the offer has been activated
		new Handler().postDelayed(new Runnable() {
			public void run() {
				determineIfAnyOffersShouldBeDisplayed();
			}
		}, 2000);
	}

	public void offerClosed(Intent intent) {
		// Determine if any offers should be displayed now that
		// the offer is fully closed

		new Handler().postDelayed(new Runnable() {
			public void run() {
				determineIfAnyOffersShouldBeDisplayed();
			}
		}, 500);
	}

	@Override
	public void offerDataUpdatedWithConfig(OfferConfig config) {
		OffersLog.d(LOG_TAG, "offerConfigUpdated");
		// A null config keeps the previous one, but the display check below still runs.
		if (config != null) {
			this.offerConfig = config;

			if (offerGUIViewController != null) {
				HashMap<String, Object> properties = new HashMap<String, Object>(2);
				Boolean backgroundLayerEnabled = this.offerConfig.getGreyBackground();
				if (backgroundLayerEnabled != null) {
					properties.put("backgroundLayerEnabled", backgroundLayerEnabled);
				}
				Boolean enableGreyBackgroundAfterAutoReleaseEnabled = this.offerConfig.getEnableGreyBackgroundAfterAutoRelease();
				if (enableGreyBackgroundAfterAutoReleaseEnabled != null) {
					properties.put("enableGreyBackgroundAfterAutoRelease", enableGreyBackgroundAfterAutoReleaseEnabled);
				}
				offerGUIViewController.parseProperties(properties);
			}
		}
		determineIfAnyOffersShouldBeDisplayed();
	}

	@SuppressWarnings({"UnusedParameters"})
	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfiguration) {
	}

	@Override
	public void pauseDrawing() {
		OffersLog.d(LOG_TAG, "pauseDrawing");
		// These casts require the controller to also implement ViewController.
		if (offerGUIViewController != null) {
			((ViewController)offerGUIViewController).setPaused(true);
		}
	}

	@Override
	public void onPause() {
		if (offerGUIViewController != null) {
			((ViewController)offerGUIViewController).onPause();
		}
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
		// These are enum ordinals written by onSaveInstanceState. Reordering the enum constants
		// changes what a saved state restores to, and an index out of range throws.
		int cornerIndex = savedInstanceState.getInt("offerUICorner");
		int frameIntervalIndex = savedInstanceState.getInt("offerUIFrameInterval");
		int updateMethodIndex = savedInstanceState.getInt("offerUIUpdateMethod");

		cornerToDisplayFrom = OfferSession.OffersCorner.values()[cornerIndex];
		frameInterval = OfferSession.OffersFrameInterval.values()[frameIntervalIndex];
		updateMethod = OfferSession.OffersUpdateMethod.values()[updateMethodIndex];
	}

	@Override
	public void resumeDrawing() {
		OffersLog.d(LOG_TAG, "resumeDrawing");
		if (offerGUIViewController != null) {
			((ViewController)offerGUIViewController).setPaused(false);
		}
	}

	public boolean releaseOffersInOrder() {
		boolean releaseInOrder = false;
		if (offerConfig != null) {
			releaseInOrder = offerConfig.getEnforceOrder();
		}
		return releaseInOrder;
	}

	@Override
	public void onResume() {
		if (offerGUIViewController != null) {
			((ViewController)offerGUIViewController).onResume();
		}
	}

	/**
	 * Saves the corner, frame interval and update method so they can be restored when the parent Activity is re-created.
	 *
	 * @param activity the {@link android.app.Activity} that the OfferGui is drawn over
	 * @param outState non-null {@link Bundle}.
	 */
	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {
		// Throws if any of the three fields is null. initialise sets all three, so it must run
		// before this.
		outState.putInt("offerUICorner", cornerToDisplayFrom.ordinal());
		outState.putInt("offerUIFrameInterval", frameInterval.ordinal());
		outState.putInt("offerUIUpdateMethod", updateMethod.ordinal());
	}

	@Override
	public void removeView() {
	}

	public void showBadgeNotification(Intent intent) {
		String offerId = intent.getStringExtra("offerid");

		updateBadgeNotificationForOffer(offerId);
	}

	/**
	 * A corner tap releases N bubbles: N-1 as auto-release bubbles spaced as in
	 * attemptReleaseOfAutoReleaseOffers, then one corner tap bubble at the slot after them.
	 * Example with N = 3 and an empty list: auto bubbles at 0.5 s and 1.6 s, corner bubble at 2.7
	 * s.
	 */
	public void showNextOffer(Intent intent) {
		OffersLog.d(LOG_TAG, "showNextOffer");

		// Remove any existing badge notifications
		removeBadgeNotification();

		// Check to see if an offer is available so we can release it
		int numberOfOffersToReleaseFromTheCorner = numberOfOffersToReleaseFromTheCorner();

		// Check if ordered offers are enabled then need to check if offers for all of the offers to release.
		boolean offersAvailable;
		if (releaseOffersInOrder()) {
			offersAvailable = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(numberOfOffersToReleaseFromTheCorner);
		}
		else {
			offersAvailable = true;
		}

		if (offersAvailable) {
			// This must be cleared before the corner tap release below. Otherwise
			// canReleaseOfferAsCornerTap(true) would refuse it while the previous corner bubble is
			// still flagged.
			cornerBubbleVisible = false;

			double previousOfferReleaseTime = 0;
			int numberOfOffersToAutoRelease = numberOfOffersToReleaseFromTheCorner - 1;
			if (numberOfOffersToAutoRelease > 0) {
				previousOfferReleaseTime = attemptReleaseOfAutoReleaseOffers(numberOfOffersToAutoRelease);
			}
			attemptReleaseOfCornerTapOfferAfterDelay(previousOfferReleaseTime);
		}
	}

	public float sizeScaleFactor() {
		float sizeScaleFactor = 1.0f;
		if (offerConfig != null) {
			sizeScaleFactor = offerConfig.getBubbleSizeAdjust().floatValue();
		}
		return sizeScaleFactor;
	}

	public float cornerOffsetScaleFactor() {
		float cornerOffsetScaleFactor = 1.0f;
		if (offerConfig != null) {
			cornerOffsetScaleFactor = offerConfig.getCornerPositionAdjust().floatValue();
		}
		return cornerOffsetScaleFactor;
	}

	@Override
	public void deactivateUiWithListener(OfferGuiDeactivateListener listener, boolean immediateCleanup) {

		// A pending deactivation is detected only through the listener reference. A null listener,
		// or one already collected, does not block another call.
		if (deactivationListener.get() == null) {

			OffersLog.d(LOG_TAG, "deactivateUiWithListener");

			deactivationListener = new WeakReference<OfferGuiDeactivateListener>(listener);

			// Unregister the broadcast receiver
			if (receiver != null) {
				receiver.shutdown();
				receiver = null;
			}

			if (immediateCleanup) {
				onViewControllerCleanupComplete();
			}
			else {
				// Clean up any active offer bubbles
				if (offerGUIViewController != null) {
					// Completion then arrives through onViewControllerCleanupComplete, because
					// this object is set as the controller's delegate.
					offerGUIViewController.cleanup();
				}
			}
		}
		else {
			OffersLog.d(LOG_TAG, "Offers GUI is already in the process of being deactivated");
		}
	}

	@Override
	public OfferSession.OffersFrameInterval frameInterval() {
		return frameInterval;
	}

	@Override
	public void initialise(OfferConfig config, String themeName, OfferGuiSession guiSession, OfferGuiTelemetryHandler inTelemetryHandler) {
		OffersLog.d(LOG_TAG, "initialise");

		if (guiSession == null) {
			throw new IllegalArgumentException("No GUI session");
		}
		if (inTelemetryHandler == null) {
			throw new IllegalArgumentException("No telemetry handler");
		}

		// Setup the theme
		ThemeManager.getInstance().setTheme(themeName);

		this.offerConfig = config;
		// Held weakly. Once the session is collected, the offerGUISession helpers fall back to
		// false, 0 or null, and no new offers are released.
		offerGuiSession = new WeakReference<OfferGuiSession>(guiSession);
		offerGuiTelemetryHandler = inTelemetryHandler;

		cornerBubbleVisible = false;
		cornerToDisplayFrom = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT;
		frameInterval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
		updateMethod = OfferSession.OffersUpdateMethod.TIMER;

		// Runs after setTheme above because it reads bubble settings from the active theme.
		setupOfferInitialisationData();
	}

	@Override
	public boolean isUIActive() {
		boolean isUIActive = false;
		if (offerGUIViewController != null) {
			isUIActive = (offerGUIViewController.getVisibility() == View.VISIBLE);
		}
		return isUIActive;
	}

	@Override
	public void onViewControllerCleanupComplete() {
		OffersLog.d(LOG_TAG, "onViewControllerCleanupComplete");

		if (offerGUIViewController != null) {
			ViewParent parentView = ((View)offerGUIViewController).getParent();
			if (parentView instanceof ViewGroup) {
				((ViewGroup)parentView).removeView((View)offerGUIViewController);

				// Mark the offerGuiViewController as null, otherwise, when we re-display it, it tries to re-use a removed view
				offerGUIViewController = null;
			}
			else {
				// Without a ViewGroup parent the view cannot be detached, so it is hidden and the
				// controller is kept.
				offerGUIViewController.setVisibility(View.GONE);
			}
		}

		cornerBubbleVisible = false;

		// Tell the manager that the UI has fully deactivated
		if (deactivationListener != null) {
			OfferGuiDeactivateListener listener = deactivationListener.get();
			if (listener != null) {
				listener.deactivateUIComplete();
			}
			// Resetting the reference lets the next deactivateUiWithListener call go ahead.
			deactivationListener = new WeakReference<OfferGuiDeactivateListener>(null);
		}
	}

	@Override
	public void setFrameInterval(OfferSession.OffersFrameInterval frameInterval) {
		this.frameInterval = frameInterval;
	}

	@Override
	public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod) {
		this.updateMethod = updateMethod;
	}

	@Override
	public void startDrawingOverActivity(Activity activity, OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval) {
		// The receiver created next stays registered with LocalBroadcastManager until
		// deactivateUiWithListener calls shutdown.
		OffersLog.d(LOG_TAG, "startDrawingOverActivity");

		// Setup a broadcast receiver to handle offer display requests
		receiver = new OfferGuiBroadcastReceiver(this, activity.getApplication());

		// Store the corner and frame interval settings
		cornerToDisplayFrom = corner;
		this.frameInterval = frameInterval;

		// Clear the cached device data
		DeviceUtils.clearCacheData();

		// If there is no view controller, or offer GUI view, then we need to
		// create the view controller with an offer GUI view and add it to the activity
		boolean newViewControllerCreated = false;
		// A host layout may supply the controller under the id name
		// "VeltenoBubbleViewController". Only a newly created controller is added to the window
		// below, since a found one is already part of the layout.
		offerGUIViewController = findOfferGUIViewController(activity);
		if (offerGUIViewController == null) {
			offerGUIViewController = createOfferGUIViewControllerInstance(activity);
			newViewControllerCreated = true;
		}

		offerGUIViewController.setTelemetryHandler(offerGuiTelemetryHandler);
		// The delegate is what receives onViewControllerCleanupComplete once cleanup finishes.
		offerGUIViewController.setViewControllerDelegate(this);
		BubbleView offerGUIView = findOfferGUIView(activity);
		if (offerGUIView != null) {
			offerGUIViewController.onBubbleViewAdded(offerGUIView);
		}
		else {
			offerGUIViewController.addBubbleViewFromClass(BubbleViewOpenGLImpl.class);
		}

		((ViewController)offerGUIViewController).setFrameInterval(this.frameInterval);

		// Add the offer GUI view to the activity
		if (newViewControllerCreated) {
			addOfferGUIViewToActivity(activity);
		}

		offerGUIViewController.setVisibility(View.VISIBLE);

		// Pass the background settings from the offers config to the offer GUI
		HashMap<String, Object> properties = new HashMap<String, Object>(2);
		if (offerConfig != null) {
			Boolean backgroundLayerEnabled = offerConfig.getGreyBackground();
			if (backgroundLayerEnabled != null) {
				properties.put("backgroundLayerEnabled", backgroundLayerEnabled);
			}
			Boolean enableGreyBackgroundAfterAutoReleaseEnabled = offerConfig.getEnableGreyBackgroundAfterAutoRelease();
			if (enableGreyBackgroundAfterAutoReleaseEnabled != null) {
				properties.put("enableGreyBackgroundAfterAutoRelease", enableGreyBackgroundAfterAutoReleaseEnabled);
			}
		}
		offerGUIViewController.parseProperties(properties);

		// Check if the session has any offers available for us to display
		if (offerGUISessionOfferDataAvailable()) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					determineIfAnyOffersShouldBeDisplayed();
				}
			}, 100); // allow the offer GUI to load before displaying the first offer
		}

		OffersLog.d(LOG_TAG, "Finished startDrawingOverActivity");
	}

	@Override
	public OfferSession.OffersUpdateMethod updateMethod() {
		return updateMethod;
	}

	private class OfferGuiBroadcastReceiver extends BroadcastReceiver {

		private WeakReference<OfferGuiImpl> owner = new WeakReference<OfferGuiImpl>(null);
		private Context context;

		public OfferGuiBroadcastReceiver(OfferGuiImpl owner, Context inContext) {
			super();

			this.owner = new WeakReference<OfferGuiImpl>(owner);
			this.context = inContext;

			// The same receiver is registered under four filters, and the single unregister in
			// shutdown removes all of them.
			LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("shownextoffer"));
			LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("activateoffer"));
			LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("closeoffer"));
			LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("showbadgenotification"));
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Only these four actions are registered, so the action is never null here.
			if (intentAction.equals("shownextoffer")) {
				OfferGuiImpl strongOwner = owner.get();
				if (strongOwner != null) {
					strongOwner.showNextOffer(intent);
				}
			}
			else if (intentAction.equals("activateoffer")) {
				OfferGuiImpl strongOwner = owner.get();
				if (strongOwner != null) {
					strongOwner.offerActivated(intent);
				}
			}
			else if (intentAction.equals("closeoffer")) {
				OfferGuiImpl strongOwner = owner.get();
				if (strongOwner != null) {
					strongOwner.offerClosed(intent);
				}
			}
			else if (intentAction.equals("showbadgenotification")) {
				OfferGuiImpl strongOwner = owner.get();
				if (strongOwner != null) {
					strongOwner.showBadgeNotification(intent);
				}
			}
		}

		public void shutdown() {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}
	}
}
