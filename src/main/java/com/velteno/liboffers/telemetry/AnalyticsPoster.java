/*
 * Declares the calls every telemetry stream takes: a query that reads a config to decide whether
 * the stream is on, a flush, and one log method per event. The events run from session start and
 * advertising-id availability through GUI, offer, embed, interstitial and purchase-conversion
 * events. Offer events carry the offer and, except for interstitials, its position index.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.HashMap;

/**
 * A telemetry stream. AnalyticsPostController asks each poster whether the offer config turns it
 * on; the proxy passes every event to the posters that are on.
 */
public interface AnalyticsPoster {

    void flushEvents();

    /**
     * An implementation may also keep settings from the config here; ConversionAnalyticsPoster
     * takes its conversion server URL in this call.
     */
    boolean isActivatedByOfferConfig(OfferConfig offerConfig);

    void logAdvertisingIdAvailabilityEvent();

    void logSessionStartEventWithData(HashMap<String, String> stringSessionDataDictionary);

    void logDiplayEventForGUI();

    void logCloseEventForGUI();

    void logDisplayEventForOffer(Offer offer, int index);

    void logActivateEventForOffer(Offer offer, int index);

    void logReleaseEventForOffer(Offer offer, int index);

    void logWebpageOpenEventForOffer(Offer offer, int index);

    void logAppstoreOpenEventForOffer(Offer offer, int index);

    void logCloseEventForOffer(Offer offer, int index);

    void logPurchaseConversionEventWithSourceId(String sourceId);

    void logEmbedOpenForUrl(String url);

    void logEmbedCloseForUrl(String url);

    void logEmbedActivateForTwitter();

    void logEmbedActivateForFacebook();

    void logEmbedActivateForUrl(String url);

    void logEmbedActivateForGameId(String gameId);

    void logInterstitialOpenEventForOffer(Offer offer);

    void logInterstitialCloseEventForOffer(Offer offer);

    void logInterstitialClickThruEventForOffer(Offer offer);
}
