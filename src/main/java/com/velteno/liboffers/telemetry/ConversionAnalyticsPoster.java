package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.HashMap;

/**
 * Conversion tracking (telemetry stream "o"): opening an offer's store page posts a store event
 * (this app as source, the offer's app as target); a session start posts a start event for this
 * app, and a server that knows an earlier store event for it answers with the source app, which is
 * logged as a purchase conversion through the proxy. The tracking id is the advertising id. Other
 * log calls do nothing.
 */
@EBean
public class ConversionAnalyticsPoster implements AnalyticsPoster {

    private static final String LOG_TAG = "Offers";

    @RootContext
    Context context;
    @Bean
    UuidUtils uuidUtils;

    private ConversionController conversionController;
    private AnalyticsPoster proxy;
    /**
     * Taken from the config in isActivatedByOfferConfig, which AnalyticsPostController asks just
     * before it calls init.
     */
    private String conversionServerUrl;

    public void init(ConversionController conversionController, AnalyticsPoster proxy) {
        this.conversionController = conversionController;
        this.proxy = proxy;
        if (conversionServerUrl != null) {
            conversionController.updateConversionServerUrl(conversionServerUrl);
        }
    }

    /**
     * The advertising id. UuidUtils is one shared instance that resets its id on each query, so
     * queries take turns.
     */
    private String trackingId() {
        synchronized (uuidUtils) {
            return uuidUtils.advertisingIdentifier();
        }
    }

    /**
     * Network calls: run off the main thread through the generated subclass; one at a time, since
     * the conversion controller keeps one REST service for its current call.
     */
    @Background
    synchronized void postStartEvent() {
        String trackingId = trackingId();
        if (trackingId == null) {
            OffersLog.d(LOG_TAG, "No advertising id, no conversion start event");
            return;
        }
        CallbackContainer<ConversionResponse> container = new CallbackContainer<ConversionResponse>();
        conversionController.postStartEvent(container, trackingId, context.getPackageName());

        if (!container.isSuccess()) {
            OffersLog.e(LOG_TAG, "Conversion start event failed - " + container.getReason());
        } else if (container.getResult() != null && container.getResult().getSourceBundleId() != null) {
            proxy.logPurchaseConversionEventWithSourceId(container.getResult().getSourceBundleId());
        }
    }

    @Background
    synchronized void postStoreEvent(String targetBundleId) {
        String trackingId = trackingId();
        if (trackingId == null) {
            OffersLog.d(LOG_TAG, "No advertising id, no conversion store event");
            return;
        }
        CallbackContainer<String> container = new CallbackContainer<String>();
        conversionController.postStoreEvent(container, trackingId, context.getPackageName(), targetBundleId);

        if (!container.isSuccess()) {
            OffersLog.e(LOG_TAG, "Conversion store event failed - " + container.getReason());
        }
    }

    @Override
    public void flushEvents() {
    }

    @Override
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
        conversionServerUrl = offerConfig.getConversionServerUrl();
        return offerConfig.telemetryStreamsConversionEnabled();
    }

    @Override
    public void logAdvertisingIdAvailabilityEvent() {
    }

    @Override
    public void logSessionStartEventWithData(HashMap<String, String> stringSessionDataDictionary) {
        postStartEvent();
    }

    @Override
    public void logDiplayEventForGUI() {
    }

    @Override
    public void logCloseEventForGUI() {
    }

    @Override
    public void logDisplayEventForOffer(Offer offer, int index) {
    }

    @Override
    public void logActivateEventForOffer(Offer offer, int index) {
    }

    @Override
    public void logReleaseEventForOffer(Offer offer, int index) {
    }

    @Override
    public void logWebpageOpenEventForOffer(Offer offer, int index) {
    }

    @Override
    public void logAppstoreOpenEventForOffer(Offer offer, int index) {
        postStoreEvent(offer.getTargetBundleId());
    }

    @Override
    public void logCloseEventForOffer(Offer offer, int index) {
    }

    @Override
    public void logPurchaseConversionEventWithSourceId(String sourceId) {
    }

    @Override
    public void logEmbedOpenForUrl(String url) {
    }

    @Override
    public void logEmbedCloseForUrl(String url) {
    }

    @Override
    public void logEmbedActivateForTwitter() {
    }

    @Override
    public void logEmbedActivateForFacebook() {
    }

    @Override
    public void logEmbedActivateForUrl(String url) {
    }

    @Override
    public void logEmbedActivateForGameId(String gameId) {
    }

    @Override
    public void logInterstitialOpenEventForOffer(Offer offer) {
    }

    @Override
    public void logInterstitialCloseEventForOffer(Offer offer) {
    }

    @Override
    public void logInterstitialClickThruEventForOffer(Offer offer) {
    }
}
