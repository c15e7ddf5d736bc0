/*
 * Fans each telemetry call out to the current poster list in list order, after writing a debug log
 * line. The same object serves as the GUI telemetry handler, mapping the offerWas...WithIndex
 * callbacks onto the matching log methods. The list is replaced wholesale through setPosterImpls.
 * Every forwarding method skips a null list and otherwise calls each poster in turn with no
 * catching, so a poster that throws keeps the event from the posters after it.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@EBean
public class AnalyticsPosterProxy
    implements OfferGuiTelemetryHandler, AnalyticsPoster
{

    /**
     * Set when a session start arrives while posterList is null.
     */
    boolean pendingSessionStartEvent = false;
    /**
     * Empty until setPosterImpls; a null list is allowed and makes the forwarding methods skip the
     * posters.
     */
    List<AnalyticsPoster> posterList = new ArrayList<AnalyticsPoster>(3);

    @Override
    public void flushEvents() {

        // Nothing is buffered in the proxy; flushing is left entirely to each poster.
        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.flushEvents();
            }
        }
    }

    @Override
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
        // The proxy has no stream of its own; the controller asks only the concrete posters in its
        // bigPosterList, so calling this throws.
        throw new IllegalStateException("Shouldn't be asking the controller, this is for the concrete implementations");
    }

    public void setPosterImpls(List<AnalyticsPoster> posterImpls) {

        // Stores the reference, not a copy; a null list silences every forwarding method, and a
        // session start then sets the pending flag.
        posterList = posterImpls;
    }

    @Override
    public void offerWasDisplayedWithIndex(Offer offer, Integer index) {
        // The Integer index is unboxed for the int parameter, so a null index throws
        // NullPointerException; the same holds for the three callbacks below.
        logDisplayEventForOffer(offer, index);
    }

    @Override
    public void offerWasActivatedWithIndex(Offer offer, Integer index) {
        logActivateEventForOffer(offer, index);
    }

    @Override
    public void offerWasReleasedWithIndex(Offer offer, Integer index) {
        logReleaseEventForOffer(offer, index);
    }

    @Override
    public void offerWasClosedWithIndex(Offer offer, Integer index) {
        logCloseEventForOffer(offer, index);
    }

    /**
     * The controller calls this right after swapping in new posters, so it reaches the freshly
     * initialised set.
     */
    @Override
    public void logAdvertisingIdAvailabilityEvent() {

        OffersLog.d("Offers", "PostController - logAdvertisingIdAvailabilityEvent");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logAdvertisingIdAvailabilityEvent();
            }
        }
    }

    @Override
    public void logSessionStartEventWithData(HashMap<String, String> stringSessionDataDictionary) {

        OffersLog.d("Offers", "PostController - logSessionStartEvent");

        // Unlike the other methods, a null list does not just skip the posters: the event is
        // flagged as pending, but the data map is not kept.
        if (posterList == null) {
            pendingSessionStartEvent = true;
        } else {
            for (AnalyticsPoster poster : posterList) {
                poster.logSessionStartEventWithData(stringSessionDataDictionary);
            }
        }
    }

    @Override
    public void logDiplayEventForGUI() {

        OffersLog.d("Offers", "PostController - logDiplayEventForGUI");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logDiplayEventForGUI();
            }
        }
    }

    @Override
    public void logCloseEventForGUI() {

        OffersLog.d("Offers", "PostController - logCloseEventForGUI");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logCloseEventForGUI();
            }
        }
    }

    @Override
    public void logDisplayEventForOffer(Offer offer, int index) {

        // offer.getName() is evaluated for the log text before the null check, so every per-offer
        // method needs a non-null offer even when no posters are set.
        OffersLog.d("Offers", "PostController - logDisplayEventForOffer [idx " + index + "][offer " + offer.getName() + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logDisplayEventForOffer(offer, index);
            }
        }
    }

    @Override
    public void logActivateEventForOffer(Offer offer, int index) {

        OffersLog.d("Offers", "PostController - logActivateEventForOffer [idx " + index + "][offer " + offer.getName() + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logActivateEventForOffer(offer, index);
            }
        }
    }

    @Override
    public void logReleaseEventForOffer(Offer offer, int index) {

        // Like display and activate, release passes on the index the GUI supplied; the proxy does
        // not check its range.
        OffersLog.d("Offers", "PostController - logReleaseEventForOffer [idx " + index + "][offer " + offer.getName() + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logReleaseEventForOffer(offer, index);
            }
        }
    }

    @Override
    public void logWebpageOpenEventForOffer(Offer offer, int index) {

        OffersLog.d("Offers", "PostController - logWebpageOpenEventForOffer [idx " + index + "][offer " + offer.getName() + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logWebpageOpenEventForOffer(offer, index);
            }
        }
    }

    @Override
    public void logAppstoreOpenEventForOffer(Offer offer, int index) {

        OffersLog.d("Offers", "PostController - logAppstoreOpenEventForOffer [idx " + index + "][offer " + offer.getName() + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logAppstoreOpenEventForOffer(offer, index);
            }
        }
    }

    @Override
    public void logCloseEventForOffer(Offer offer, int index) {

        OffersLog.d("Offers", "PostController - logCloseEventForOffer [idx " + index + "][offer " + offer.getName() + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logCloseEventForOffer(offer, index);
            }
        }
    }

    @Override
    public void logPurchaseConversionEventWithSourceId(String sourceId) {

        // Purchase conversions are not tied to an offer, so no name is read and a null sourceId
        // does not throw here.
        OffersLog.d("Offers", "PostController - logPurchaseConversionEventWithSourceId [src " + sourceId + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logPurchaseConversionEventWithSourceId(sourceId);
            }
        }
    }

    @Override
    public void logEmbedOpenForUrl(String url) {

        // The embed methods take a plain URL or id string instead of an offer, so this class puts
        // no non-null precondition on them.
        OffersLog.d("Offers", "PostController - logEmbedOpenForUrl [url " + url + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logEmbedOpenForUrl(url);
            }
        }
    }

    @Override
    public void logEmbedCloseForUrl(String url) {

        OffersLog.d("Offers", "PostController - logEmbedCloseForUrl [url " + url + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logEmbedCloseForUrl(url);
            }
        }
    }

    @Override
    public void logEmbedActivateForTwitter() {

        OffersLog.d("Offers", "PostController - logEmbedActivateForTwitter");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logEmbedActivateForTwitter();
            }
        }
    }

    @Override
    public void logEmbedActivateForFacebook() {

        OffersLog.d("Offers", "PostController - logEmbedActivateForFacebook");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logEmbedActivateForFacebook();
            }
        }
    }

    @Override
    public void logEmbedActivateForUrl(String url) {

        OffersLog.d("Offers", "PostController - logEmbedActivateForUrl [url " + url + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logEmbedActivateForUrl(url);
            }
        }
    }

    @Override
    public void logEmbedActivateForGameId(String gameId) {

        OffersLog.d("Offers", "PostController - logEmbedActivateForGameId [gameId " + gameId + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logEmbedActivateForGameId(gameId);
            }
        }
    }

    @Override
    public void logInterstitialOpenEventForOffer(Offer offer) {

        // Interstitial events carry no index; otherwise they forward like the indexed offer
        // events.
        OffersLog.d("Offers", "PostController - logInterstitialOpenEventForOffer [offer " + offer.getName() + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logInterstitialOpenEventForOffer(offer);
            }
        }
    }

    @Override
    public void logInterstitialCloseEventForOffer(Offer offer) {

        OffersLog.d("Offers", "PostController - logInterstitialCloseEventForOffer [offer " + offer.getName() + "]");

        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logInterstitialCloseEventForOffer(offer);
            }
        }
    }

    @Override
    public void logInterstitialClickThruEventForOffer(Offer offer) {

        OffersLog.d("Offers", "PostController - logInterstitialClickThruEventForOffer [offer " + offer.getName() + "]");

        // The for-each reads posterList once, so a swap through setPosterImpls made during this
        // loop does not affect it.
        if (posterList != null) {
            for (AnalyticsPoster poster : posterList) {
                poster.logInterstitialClickThruEventForOffer(offer);
            }
        }
    }
}
