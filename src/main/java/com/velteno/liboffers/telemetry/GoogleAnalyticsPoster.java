/*
 * Maps each AnalyticsPoster call to a Google Analytics hit on one Tracker, which init builds for
 * the config's account. sendEvent and sendScreenView drop hits until init has run, and they drop
 * hits whenever the matching stream is off in the config that init stored. The config passed to
 * isActivatedByOfferConfig is only read, not kept. init, flushEvents and both send helpers
 * synchronize on this poster, so the tracker and the analytics instance are not used from two
 * threads at once.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.UuidUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Sends the offers' telemetry to Google Analytics, to the config's Google account: an event per
 * log call when the telemetry streams contain "e", screen views when the offers GUI shows and
 * closes when they contain "v". Log calls come from the GL thread too.
 */
@EBean
public class GoogleAnalyticsPoster implements AnalyticsPoster {

    private static final String SCREEN_OFFERS = "Offers";
    private static final String SCREEN_OFFERS_CLOSED = "Offers closed";

    /**
     * Set by GoogleAnalyticsPoster_ from UuidUtils_.getInstance_; only the advertising id event
     * uses it.
     */
    @Bean
    UuidUtils uuidUtils;

    /**
     * Set only by init and read by the send helpers after they check tracker, which init sets
     * later, so they never see it null.
     */
    private OfferConfig offerConfig;
    private GoogleAnalytics googleAnalytics;
    private Tracker tracker;

    /**
     * Throws IllegalArgumentException when the config names no Google account.
     */
    public synchronized void init(OfferConfig offerConfig, Context context, GoogleAnalytics googleAnalytics) {
        String account = offerConfig.getGoogleAccount();
        // Checked before any field is set. If this is the first call and it throws, tracker stays
        // null and every later send is skipped; a failed repeat call leaves the earlier state in
        // place.
        if (account == null || account.isEmpty()) {
            throw new IllegalArgumentException("No Google account in the offer config");
        }
        this.offerConfig = offerConfig;
        this.googleAnalytics = googleAnalytics;
        tracker = googleAnalytics.newTracker(account);
        tracker.setAppName(DeviceUtils.getApplicationName(context));
    }

    private synchronized void sendEvent(String category, String action, String label, Integer value) {
        // Example: if the streams contain "v" but not "e", a GUI display yields only the screen
        // view from sendScreenView and not this event.
        if (tracker == null || !offerConfig.telemetryStreamsGoogleEventsEnabled()) return;

        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder(category, action);
        // A null label or value leaves that field unset on the hit; only offer events pass an
        // index as the value.
        if (label != null) event.setLabel(label);
        if (value != null) event.setValue(value);
        tracker.send(event.build());
    }

    private synchronized void sendScreenView(String screenName) {
        if (tracker == null || !offerConfig.telemetryStreamsGooglePageViewsEnabled()) return;

        // The screen name stays set on the tracker for later hits sent through it.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public synchronized void flushEvents() {
        if (googleAnalytics != null) {
            // Skipped before init. dispatchLocalHits asks the library to send the hits it has
            // queued locally.
            googleAnalytics.dispatchLocalHits();
        }
    }

    @Override
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
        // Does not check the Google account, so the stream can be on while init still throws for a
        // missing account.
        return offerConfig.telemetryStreamsGoogleEventsEnabled() || offerConfig.telemetryStreamsGooglePageViewsEnabled();
    }

    /**
     * Asking for the advertising id must not happen on the main thread. UuidUtils is one shared
     * instance that resets its id on each query, so queries take turns.
     */
    @Override
    @Background
    public void logAdvertisingIdAvailabilityEvent() {
        // Runs on an executor thread through GoogleAnalyticsPoster_. Only "available" or
        // "unavailable" is sent; the id itself never leaves this method.
        String advertisingId;
        synchronized (uuidUtils) {
            advertisingId = uuidUtils.advertisingIdentifier();
        }
        sendEvent("session", "advertisingId", advertisingId != null ? "available" : "unavailable", null);
    }

    @Override
    public void logSessionStartEventWithData(HashMap<String, String> stringSessionDataDictionary) {
        // Copying into a TreeMap sorts the entries by key, so the same data always gives the same
        // label; for example {b=2, a=1} becomes "{a=1, b=2}". A null map sends no label.
        String label = stringSessionDataDictionary != null ? new TreeMap<String, String>(stringSessionDataDictionary).toString() : null;
        sendEvent("session", "start", label, null);
    }

    @Override
    public void logDiplayEventForGUI() {
        sendEvent("gui", "display", null, null);
        sendScreenView(SCREEN_OFFERS);
    }

    @Override
    public void logCloseEventForGUI() {
        sendEvent("gui", "close", null, null);
        sendScreenView(SCREEN_OFFERS_CLOSED);
    }

    @Override
    public void logDisplayEventForOffer(Offer offer, int index) {
        // The index becomes the event value; for example, index 2 is sent as value 2.
        sendEvent("offer", "display", offer.getName(), index);
    }

    @Override
    public void logActivateEventForOffer(Offer offer, int index) {
        sendEvent("offer", "activate", offer.getName(), index);
    }

    @Override
    public void logReleaseEventForOffer(Offer offer, int index) {
        sendEvent("offer", "release", offer.getName(), index);
    }

    @Override
    public void logWebpageOpenEventForOffer(Offer offer, int index) {
        sendEvent("offer", "webpageOpen", offer.getName(), index);
    }

    @Override
    public void logAppstoreOpenEventForOffer(Offer offer, int index) {
        sendEvent("offer", "appstoreOpen", offer.getName(), index);
    }

    @Override
    public void logCloseEventForOffer(Offer offer, int index) {
        sendEvent("offer", "close", offer.getName(), index);
    }

    @Override
    public void logPurchaseConversionEventWithSourceId(String sourceId) {
        // sourceId is the source app id that ConversionAnalyticsPoster reads from the conversion
        // server's answer and logs through the proxy.
        sendEvent("conversion", "purchase", sourceId, null);
    }

    @Override
    public void logEmbedOpenForUrl(String url) {
        sendEvent("embed", "open", url, null);
    }

    @Override
    public void logEmbedCloseForUrl(String url) {
        sendEvent("embed", "close", url, null);
    }

    @Override
    public void logEmbedActivateForTwitter() {
        sendEvent("embed", "activate", "twitter", null);
    }

    @Override
    public void logEmbedActivateForFacebook() {
        sendEvent("embed", "activate", "facebook", null);
    }

    @Override
    public void logEmbedActivateForUrl(String url) {
        // Shares the action "activate" with the Twitter and Facebook calls, so only the label
        // tells a URL apart from them.
        sendEvent("embed", "activate", url, null);
    }

    @Override
    public void logEmbedActivateForGameId(String gameId) {
        sendEvent("embed", "activateGame", gameId, null);
    }

    @Override
    public void logInterstitialOpenEventForOffer(Offer offer) {
        // Interstitial events carry no index, so no value is set.
        sendEvent("interstitial", "open", offer.getName(), null);
    }

    @Override
    public void logInterstitialCloseEventForOffer(Offer offer) {
        sendEvent("interstitial", "close", offer.getName(), null);
    }

    @Override
    public void logInterstitialClickThruEventForOffer(Offer offer) {
        sendEvent("interstitial", "clickThru", offer.getName(), null);
    }
}
