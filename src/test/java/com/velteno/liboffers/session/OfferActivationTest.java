/*
 * Checks that OfferActivationHandlerImpl opens the right URL for each offer type, depending on
 * which apps the Robolectric package manager knows of, and that each opening is sent to analytics.
 * install registers a viewer activity for URL schemes. opened activates an offer and reads the
 * data URI of the activity it started. The test then counts the analytics hits recorded after the
 * handler was given the poster.
 */
package com.velteno.liboffers.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.telemetry.AnalyticsPostController_;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class OfferActivationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records started activities, read back through getNextStartedActivity.
     */
    private final ShadowApplication shadowApp = shadowOf(app);

    /** Installs an app whose activity views URLs of the given schemes */
    private void install(String packageName, String... schemes) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName viewer = new ComponentName(packageName, packageName + ".View");
        // Adds the component first so the intent filter can be attached to it.
        packageManager.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(viewer, filter);
    }

    private static Offer offer(String type, String target, String href) {
        Offer offer = new Offer();
        offer.setName(type + " offer");
        offer.setType(type);
        offer.setTargetBundleId(target);
        offer.setHref(href);
        return offer;
    }

    private String opened(OfferActivationHandler handler, Offer offer) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("index", 1);
        handler.activateOffer(offer, params);
        // Null when the handler started no activity.
        Intent intent = shadowApp.getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void offersOpenTheirStoreOrWebPage() {
        // Robolectric then lets startActivity succeed only when an installed activity resolves the
        // intent, so a browser is installed for http and https.
        shadowApp.checkActivities(true);
        install("com.example.browser", "http", "https");
        OfferActivationHandler handler = OfferActivationHandlerImpl_.getInstance_(app);
        AnalyticsPostController_ analytics = AnalyticsPostController_.getInstance_(app);
        OfferConfig config = new OfferConfig();
        config.setTelemetryStreams("e");
        config.setGoogleAccount("UA-1");
        // The config enables the telemetry stream and account, so activations produce hits.
        analytics.offerConfigUpdated(config);
        handler.setAnalyticsPoster(analytics.getAnalyticsPoster());
        // Hit count taken here, so only hits from the activations below are counted.
        int hitsBefore = GoogleAnalytics.getInstance(app).getHits().size();

        Offer play = offer("googleplay", "com.example.offers.skyline", null);
        Offer amazon = offer("amazon", "com.example.offers.riverrun", null);
        // no store app: the store's web page
        assertEquals("http://play.google.com/store/apps/details?id=com.example.offers.skyline", opened(handler, play));
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.example.offers.riverrun", opened(handler, amazon));
        // the store apps
        install("com.android.vending", "market");
        install("com.amazon.venezia", "amzn");
        assertEquals("market://details?id=com.example.offers.skyline", opened(handler, play));
        assertEquals("amzn://apps/android?p=com.example.offers.riverrun", opened(handler, amazon));

        // web links ask first; their offers- / crystal- scheme prefix is dropped
        Offer web = offer("weblink", null, "offers-https://www.example.com/lantern-walk");
        assertEquals(OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL, handler.isDialogRequiredForOffer(web));
        assertEquals(OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED, handler.isDialogRequiredForOffer(play));
        assertEquals("https://www.example.com/lantern-walk", opened(handler, web));
        assertEquals("http://www.example.com/a", opened(handler, offer("weblink", null, "crystal-http://www.example.com/a")));

        int appstore = 0;
        int webpage = 0;
        for (Map<String, String> hit : GoogleAnalytics.getInstance(app).getHits().subList(hitsBefore, GoogleAnalytics.getInstance(app).getHits().size())) {
            if ("appstoreOpen".equals(hit.get("&ea")) && "1".equals(hit.get("&ev"))) appstore++;
            if ("webpageOpen".equals(hit.get("&ea")) && "1".equals(hit.get("&ev"))) webpage++;
        }
        // Each store offer was opened twice, once to a web page and once to the store app, giving
        // 4 store hits.
        assertEquals(4, appstore);
        // Only the two weblink offers count as web pages; store web pages are counted as app store
        // opens.
        assertEquals(2, webpage);
    }
}
