package com.velteno.liboffers.session;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.util.HashMap;

/**
 * Implementation of the offer activation controller.
 * Handles the dispatching of an offer to the appropriate handler.
 */
@EBean
public class OfferActivationHandlerImpl implements OfferActivationHandler {

    private static final String LOG_TAG = "OfferActivationHandlerImpl";
    /**
     * Each prefix also contains "http", so a rewritten href such as "offers-https…" becomes
     * "https…". isDialogRequiredForOffer matches these with startsWith.
     */
    private static final String URL_CRYSTAL_PREFIX = "crystal-http";
    private static final String URL_OFFERS_PREFIX = "offers-http";
    private static final String URL_HTTP_PREFIX = "http";


    @RootContext
    Context context;

    /**
     * The analytics poster used to send analytics telemetry data
     */
    private AnalyticsPoster analyticsPoster;

    /**
     * Opens the appstore for a game that is offered using amazon appstore.
     * @param offer Offer to activate
     * @param paramsDict Paramaters for the activation
     */
    private void openAmazonStoreForOffer(Offer offer, HashMap<String, Object> paramsDict) {

        // The app-scheme intent is tried first. ActivityNotFoundException means no installed app
        // handles the scheme, so the web URL is opened instead. If the fallback also throws, the
        // exception reaches activateOffer's catch and no analytics event is logged.
        try {
            // Try open the specific store page in the Application
            openUrlIntent("amzn://apps/android?p=" + offer.getTargetBundleId());

        } catch (ActivityNotFoundException e) {
            // The store is not installed, open via the Browser
            openUrlIntent("http://www.amazon.com/gp/mas/dl/android?p=" + offer.getTargetBundleId());
        }

        // Analytics is optional. The poster is null until setAnalyticsPoster supplies one, and the
        // event is logged only after the intent started without throwing.
        if (analyticsPoster != null) {

            // The index defaults to 0 when the caller passes no "index" key. A present key must
            // map to an Integer for the cast.
            Integer index = 0;
            if (paramsDict.containsKey("index")) {
                index = (Integer) paramsDict.get("index");
            }
            analyticsPoster.logAppstoreOpenEventForOffer(offer, index);
        }

    }

    /**
     * Opens the appstore for a game that is offered using Google PLay Store.
     * @param offer Offer to activate
     * @param paramsDict Paramaters for the activation
     */
    private void openGooglePlayStoreForOffer(Offer offer, HashMap<String, Object> paramsDict) {

        try {
            // Try open the specific store page in the Play Store market Application
            openUrlIntent("market://details?id="+offer.getTargetBundleId());

        } catch (ActivityNotFoundException e) {

            // The Play Store Application is not installed, open via the Browser
            openUrlIntent("http://play.google.com/store/apps/details?id=" + offer.getTargetBundleId());
        }

        if (analyticsPoster != null) {

            Integer index = 0;
            if (paramsDict.containsKey("index")) {
                index = (Integer) paramsDict.get("index");
            }
            analyticsPoster.logAppstoreOpenEventForOffer(offer, index);
        }


    }

    /**
     * Opens the provided URL by opening an external application capable of handling it.
     * @param url The URL as a string
     */
    private void openUrlIntent(String url) {

        OffersLog.d("Offers", "Opening external URL: "+url);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // Needed because the root context may not be an Activity. Starting an activity from a
        // non-Activity context requires a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);
    }

    /**
     * Opens the URL of an offer that links to a web page.
     * @param offer Offer to activate
     * @param paramsDict Paramaters for the activation
     */
    private void openUrlOffer(Offer offer, HashMap<String, Object> paramsDict) {

        // Get the URI defined by the URL scheme passed into openUrl:
        String href = offer.getHref();

        // A null or empty href never produces an intent. activateOffer catches this exception and
        // only logs it.
        if (href == null || href.isEmpty()) {
            throw new IllegalArgumentException("Invalid url specified for openURL");
        }

        // Handle the nonconforming Crystal scheme to make it conformant:
        href = href.replaceAll(URL_CRYSTAL_PREFIX, URL_HTTP_PREFIX);
        // Neither prefix contains regex metacharacters, so replaceAll matches them literally.
        href = href.replaceAll(URL_OFFERS_PREFIX, URL_HTTP_PREFIX);

        openUrlIntent(href);

        if (analyticsPoster != null) {

            Integer index = 0;
            if (paramsDict.containsKey("index")) {
                index = (Integer) paramsDict.get("index");
            }
            analyticsPoster.logWebpageOpenEventForOffer(offer, index);
        }

    }

    // **** OfferActivationHandler Interface methods **** //

    @Override
    public void activateOffer(Offer offer, HashMap<String, Object> paramsDict) {

        // Every failure, from a missing store or browser to a bad href or a wrong "index" type, is
        // logged here and never reaches the caller. Offer types other than the three listed do
        // nothing.
        try {

            switch (offer.getOfferType()) {
                case OFFER_TYPE_GOOGLEPLAY:
                    openGooglePlayStoreForOffer(offer, paramsDict);
                    break;
                case OFFER_TYPE_AMAZON:
                    openAmazonStoreForOffer(offer, paramsDict);
                    break;
                case OFFER_TYPE_HREF:
                    openUrlOffer(offer, paramsDict);
                    break;
                default:
                    break;
            }

        } catch(Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to activate offer - "+offer);
            OffersLog.e(LOG_TAG, "Error: "+t.getLocalizedMessage());
        }
    }

    @Override
    public DialogType isDialogRequiredForOffer(Offer offer) {

        DialogType dialogType = DialogType.DIALOG_TYPE_NOT_REQUIRED;


        // Only HREF offers whose href starts with one of the three prefixes need the open-URL
        // dialog. The "http" check also covers "https". A null href needs no dialog; openUrlOffer
        // then rejects it.
        if (offer.getOfferType() == Offer.OfferType.OFFER_TYPE_HREF && offer.getHref() != null &&
                (offer.getHref().startsWith(URL_CRYSTAL_PREFIX) || offer.getHref().startsWith(URL_OFFERS_PREFIX) || offer.getHref().startsWith(URL_HTTP_PREFIX))) {
                dialogType = DialogType.DIALOG_TYPE_OPEN_URL;
        }

        return dialogType;
    }

    @Override
    public void setAnalyticsPoster(AnalyticsPoster analyticsPoster) {
        // Passing null turns analytics logging off for later activations.
        this.analyticsPoster = analyticsPoster;
    }

}
