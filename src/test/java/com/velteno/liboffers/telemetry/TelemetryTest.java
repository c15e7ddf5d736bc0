/*
 * Tests how the analytics post controller turns log calls into Google Analytics hits and
 * conversion-server requests, according to the telemetry streams string in an offer config. Hits
 * are read from the shared GoogleAnalytics instance's recorded list. The hitsBefore mark, moved
 * forward by newHits, limits each assertion to the hits since the previous check. The conversion
 * tests start a local OffersServer, read its recorded conversionRequests, and stop it in a finally
 * block.
 */
package com.velteno.liboffers.telemetry;

import static com.velteno.liboffers.http.OfferDownloadTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.velteno.host.HostTestRunner;
import com.velteno.host.OffersServer;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class TelemetryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
    /**
     * Field initialisers run in order, so analytics is set before this reads it. JUnit builds one
     * instance per test method, so hits from earlier tests are skipped.
     */
    private int hitsBefore = analytics.getHits().size();

    /**
     * Account and server URL may be null; the tests use the stream letters e, v and o, whose
     * effects the first test pins down.
     */
    private static OfferConfig config(String streams, String account, String conversionServerUrl) {
        OfferConfig config = new OfferConfig();
        config.setTelemetryStreams(streams);
        config.setGoogleAccount(account);
        config.setConversionServerUrl(conversionServerUrl);
        return config;
    }

    /**
     * The target bundle id must equal the package name the second test's wrapped context reports,
     * so the store event and the later start event name the same app.
     */
    private static Offer offer() {
        Offer offer = new Offer();
        offer.setName("Skyline Hop");
        offer.setType("googleplay");
        offer.setTargetBundleId("com.example.offers.skyline");
        return offer;
    }

    /** The new hits as "type category/action/label/value" or "screenview name" */
    private List<String> newHits() {
        List<String> result = new ArrayList<>();
        List<Map<String, String>> hits = analytics.getHits();
        for (Map<String, String> hit : hits.subList(hitsBefore, hits.size())) {
            // Uses the measurement-protocol keys: &t is the hit type, &ec/&ea/&el/&ev are
            // category, action, label and value, and &cd is the screen name. A missing key prints
            // as "null" through string concatenation, which gives "gui/display/null/null".
            result.add(hit.get("&t").equals("event")
                    ? hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") + "/" + hit.get("&ev")
                    : "screenview " + hit.get("&cd"));
        }
        // Moves the mark, so the next call returns only hits recorded after this one.
        hitsBefore = hits.size();
        return result;
    }

    @Test
    public void postersFollowTelemetryStreams() throws Exception {
        AnalyticsPostController_ controller = AnalyticsPostController_.getInstance_(context);
        AnalyticsPoster poster = controller.getAnalyticsPoster();

        // "e": an event per log call, the advertising id event comes from a background thread
        controller.offerConfigUpdated(config("e", "UA-1", null));
        // Waiting for the first new hit puts the background advertising-id event ahead of the two
        // log calls, which fixes the order asserted below.
        waitFor(() -> analytics.getHits().size() > hitsBefore);
        poster.logDiplayEventForGUI();
        // The index 2 becomes the event value, giving "offer/display/Skyline Hop/2".
        controller.getOfferGuiTelemetryHandler().offerWasDisplayedWithIndex(offer(), 2);
        assertEquals(List.of("session/advertisingId/available/null", "gui/display/null/null",
                "offer/display/Skyline Hop/2"), newHits());
        poster.flushEvents();
        // After a flush, every hit recorded so far must count as dispatched.
        assertEquals(analytics.getHits().size(), analytics.getDispatchedCount());

        // "v": screen views only
        controller.offerConfigUpdated(config("v", "UA-1", null));
        poster.logDiplayEventForGUI();
        poster.logDisplayEventForOffer(offer(), 0);
        poster.logCloseEventForGUI();
        // This is a fixed pause instead of waitFor because the check must also catch extra hits,
        // so it cannot stop at the first expected one. Three calls give two screen views, and the
        // offer display adds none.
        Thread.sleep(200);
        assertEquals(List.of("screenview Offers", "screenview Offers closed"), newHits());

        // "o": nothing for Google Analytics
        controller.offerConfigUpdated(config("o", null, null));
        poster.logDiplayEventForGUI();
        poster.logDisplayEventForOffer(offer(), 0);
        assertEquals(List.of(), newHits());

        // Google Analytics streams without an account
        try {
            controller.offerConfigUpdated(config("ev", null, null));
            // This is outside the catch below, so if the config is accepted the test fails instead
            // of passing silently.
            throw new AssertionError("accepted a config without a Google account");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void storeEventThenStartIsAPurchaseConversion() throws Exception {
        OffersServer server = OffersServer.start();
        try {
            OfferConfig config = config("oe", "UA-1", server.getBaseUrl() + "/");
            AnalyticsPostController_ source = AnalyticsPostController_.getInstance_(context);
            source.offerConfigUpdated(config);

            // this app starts: no click brought it here, the server knows nothing (404)
            source.getAnalyticsPoster().logSessionStartEventWithData(new HashMap<String, String>());
            waitFor(() -> server.conversionRequests.size() == 1);
            // The request text is also the failure message. Each recorded request ends with "-> "
            // and the status the server answered.
            assertTrue(server.conversionRequests.get(0), server.conversionRequests.get(0).endsWith("-> 404"));

            // the user opens the store page of an offer: a store event
            source.getAnalyticsPoster().logAppstoreOpenEventForOffer(offer(), 0);
            waitFor(() -> server.conversionRequests.size() == 2);
            assertTrue(server.conversionRequests.get(1), server.conversionRequests.get(1).startsWith("/conversionTracker/storeEvent?"));

            // the offered app starts on the same device: its start event is a conversion
            Context target = new ContextWrapper(context) {
                @Override
                public String getPackageName() {
                    return "com.example.offers.skyline";
                }
            };
            AnalyticsPostController_ targetApp = AnalyticsPostController_.getInstance_(target);
            targetApp.offerConfigUpdated(config);
            targetApp.getAnalyticsPoster().logSessionStartEventWithData(new HashMap<String, String>());
            waitFor(() -> server.conversionRequests.size() == 3);
            // The purchase label is the source app's package, which the conversion server's start
            // event links back to the earlier store event.
            waitFor(() -> newHits().contains("conversion/purchase/" + context.getPackageName() + "/null"));
            assertTrue(server.conversionRequests.get(2), server.conversionRequests.get(2).endsWith("-> 200"));
        } finally {
            // Runs even when an assertion fails, so no server outlives its test.
            server.stop();
        }
    }

    @Test
    public void aConversionControllerSendsEachEventToItsOwnEndpoint() throws Exception {
        OffersServer server = OffersServer.start();
        try {
            ConversionRestletServiceController tracker = new ConversionRestletServiceController();
            tracker.initialiseWithURL(server.getBaseUrl() + "/");
            tracker.storeEvent("t1", "com.example.source", "com.example.offers.skyline");
            // A start event with the same tracker id ("t1") and target app returns the source
            // bundle id stored by the store event.
            assertEquals("com.example.source", tracker.startEvent("t1", "com.example.offers.skyline").getSourceBundleId());
        } finally {
            server.stop();
        }
    }
}
