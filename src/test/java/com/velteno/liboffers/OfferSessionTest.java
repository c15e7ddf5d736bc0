/*
 * Runs OfferSession end to end against a local OffersServer. Before each test, the server's base
 * URL is put into a system property. The tests check the server's recorded feed, image and
 * conversion-tracker requests, the Google Analytics hits made since this test instance was built,
 * the listener's calls, and the bubble positions and badge read through OffersExample. tearDown
 * closes any session that is not yet released and waits for the GUI controller to go before it
 * stops the server, so no UI or property carries over to the next test.
 */
package com.velteno.liboffers;

import static com.velteno.host.OffersExample.badge;
import static com.velteno.host.OffersExample.bubbles;
import static com.velteno.host.OffersExample.controller;
import static com.velteno.host.OffersExample.settle;
import static com.velteno.host.OffersExample.startActivity;
import static com.velteno.host.OffersExample.tap;
import static com.velteno.host.OffersExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.velteno.host.HostTestRunner;
import com.velteno.host.OffersExample;
import com.velteno.host.OffersServer;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.Cache_;
import com.velteno.liboffers.model.OfferData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * An offers session as a partner app uses it (see OffersExample), against the stand-in offers
 * server; the stand-in server's feed: offers 1 (Play), 12 (Amazon), 3 (web link), 4 (dropped);
 * at most 3 bubbles, 2 auto-released, grey background.
 */
@RunWith(HostTestRunner.class)
public class OfferSessionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
    /**
     * The hit count is taken when the test instance is built, so hits() returns only the hits made
     * by this test.
     */
    private final int hitsBefore = analytics.getHits().size();
    private final OffersExample.Listener listener = new OffersExample.Listener(false);
    private OffersServer server;
    private Activity activity;
    private OfferSession session;

    @Before
    public void setUp() throws Exception {
        server = OffersServer.start();
        System.setProperty(Config.OFFERS_SERVER_PROPERTY, server.getBaseUrl());
        activity = startActivity();
    }

    @After
    public void tearDown() {
        // A session whose release has already been reported is not closed again. A second close
        // only adds a log entry.
        if (session != null && !listener.calls.contains("offersReleased")) {
            session.deactivateUI();
            // The UI is removed first, and the test waits until the controller has gone before it
            // closes the session.
            waitFor(() -> controller(activity) == null);
            session.closeSession();
        }
        // This wait also covers tests that released the session themselves while the UI was still
        // being animated away.
        waitFor(() -> controller(activity) == null);
        System.clearProperty(Config.OFFERS_SERVER_PROPERTY);
        server.stop();
    }

    private void start(OfferSession.StoreType storeType) {
        // "universal" is the theme name. It appears in the session/start hit as theme=universal.
        session = OfferSessionFactory.getInstance(listener, "universal", storeType, activity);
    }

    private void activate() {
        session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT,
                OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
    }

    private List<String> hits() {
        List<String> result = new ArrayList<>();
        List<Map<String, String>> hits = analytics.getHits();
        for (Map<String, String> hit : hits.subList(hitsBefore, hits.size())) {
            // Each hit is formatted by OffersExample.hit into a string such as "event
            // session/start/{...}/null". The helpers below match these strings by prefix.
            result.add(OffersExample.hit(hit));
        }
        return result;
    }

    private long hitsStartingWith(String prefix) {
        return hits().stream().filter(hit -> hit.startsWith(prefix)).count();
    }

    @Test
    public void startClearsExpiredCacheDownloadsFeedAndImagesAndLogsTheStart() {
        // an expired copy of a feed is not served: the start clears it
        Cache_.getInstance_(app).putCacheItemForId("offerdata", new OfferData(), new Date(System.currentTimeMillis() - 1000));
        start(OfferSession.StoreType.STORE_TYPE_AMAZON);

        // The start must make three image downloads and one conversion-tracker request.
        waitFor(() -> server.imageRequests.size() == 3 && server.conversionRequests.size() == 1);
        assertEquals(1, server.feedRequests.size());
        // The store type reaches the server as the x-crystal-storetype header.
        assertEquals("amazon", server.feedRequests.get(0).get("x-crystal-storetype"));
        waitFor(() -> hits().contains("event session/start/{app=" + app.getPackageName() + ", store=amazon, theme=universal}/null"));
        // If this check fails, the request itself is used as the failure message.
        assertTrue(server.conversionRequests.get(0), server.conversionRequests.get(0).startsWith("/conversionTracker/startEvent?"));

        session.closeSession();
        assertEquals(Arrays.asList("offersReleased"), listener.calls);
    }

    @Test
    public void aSecondCloseIsOnlyLogged() {
        start(OfferSession.StoreType.STORE_TYPE_GOOGLEPLAY);
        session.closeSession();
        // The second close adds no listener call. Only the one offersReleased is recorded.
        session.closeSession();
        assertEquals(Arrays.asList("offersReleased"), listener.calls);
    }

    @Test
    public void uiReleasesBubblesShowsTheBadgeAndItsGreyBackgroundPausesTheApp() {
        start(OfferSession.StoreType.STORE_TYPE_GOOGLEPLAY);
        activate(); // before the feed is there

        // two bubbles float, the third waits in the corner with the badge: 3 places - 2 + 1,
        // capped by the one offer not displayed yet
        waitFor(() -> bubbles(activity).size() == 3);
        waitFor(() -> badge(activity) != null);
        assertEquals("1", badge(activity));
        // Two auto-released offers each log a release event, and floating bubbles make the
        // listener ask the app to pause drawing.
        assertEquals(2, hitsStartingWith("event offer/release/"));
        assertEquals(Arrays.asList("pauseDrawing"), listener.calls);

        // a tap on the grey background closes the floating bubbles: the app may draw again
        PointF empty = emptySpot();
        tap(activity, empty);
        waitFor(() -> listener.calls.contains("restartDrawing"));
        waitFor(() -> bubbles(activity).size() == 1);
        assertEquals(2, hitsStartingWith("event offer/close/"));
        // After a second of settling, the count must still be one, so no bubble is released again
        // after the close.
        settle(1000);
        assertEquals(1, bubbles(activity).size());
        assertEquals(Arrays.asList("pauseDrawing", "restartDrawing"), listener.calls);
    }

    @Test
    public void aSessionOverTheCachedFeedWithItsUiActivatedAtOnceFloatsTheAutoReleasedOffers() {
        start(OfferSession.StoreType.STORE_TYPE_GOOGLEPLAY);
        // The first session must finish its downloads and log its start before it is closed.
        // Otherwise the cache would not yet hold the feed and images.
        waitFor(() -> server.imageRequests.size() == 3 && hitsStartingWith("event session/start/") == 1);
        session.closeSession();
        listener.calls.clear();

        // the feed and images come from the cache; the UI is activated before the main looper runs
        start(OfferSession.StoreType.STORE_TYPE_GOOGLEPLAY);
        activate();
        waitFor(() -> bubbles(activity).size() == 3);
        settle(1500);
        // Across both sessions there is still only the first feed request.
        assertEquals(1, server.feedRequests.size());
        // both auto-released offers float; the third waits in the corner
        assertEquals(2, hitsStartingWith("event offer/release/"));
        assertEquals("1", badge(activity));
        // Each session logs its own start event and sends its own startEvent request to the
        // conversion tracker.
        assertEquals(2, hitsStartingWith("event session/start/"));
        waitFor(() -> server.conversionRequests.stream().filter(r -> r.startsWith("/conversionTracker/startEvent?")).count() == 2);
    }

    /** A point at least two bubble sizes from every bubble */
    private PointF emptySpot() {
        List<PointF> bubbles = bubbles(activity);
        // The grid is searched row by row from (20, 20) in 10-pixel steps, up to x 290 and y 450.
        // The first point more than 140 pixels from every bubble is returned. If no point
        // qualifies, the test fails.
        for (float y = 20; y < 460; y += 10) {
            for (float x = 20; x < 300; x += 10) {
                final PointF point = new PointF(x, y);
                if (bubbles.stream().allMatch(b -> Math.hypot(b.x - point.x, b.y - point.y) > 140)) {
                    return point;
                }
            }
        }
        throw new AssertionError("no empty spot");
    }

    @Test
    public void tappedBubblesPopAndOpenTheirOffersAWebLinkAfterConfirmation() {
        start(OfferSession.StoreType.STORE_TYPE_GOOGLEPLAY);
        activate();
        waitFor(() -> bubbles(activity).size() == 3);

        // tap the bubble farthest from the corner until all three offers are open: a tap on a
        // floating bubble pops it, a tap on the corner bubble releases it
        List<String> opened = new ArrayList<>();
        // The loop is bounded by a 60-second deadline so that a bubble which never opens fails the
        // test and does not hang it.
        int dialogs = 0;
        long deadline = System.currentTimeMillis() + 60000;
        while (opened.size() < 3) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            List<PointF> bubbles = bubbles(activity);
            if (!bubbles.isEmpty()) {
                tap(activity, bubbles.get(bubbles.size() - 1));
            }
            // Settling after each tap gives the pop animation time to finish and the resulting
            // dialog or store intent time to appear.
            settle(1500);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                dialogs++;
                // The confirmation dialog must appear before the web link is opened.
                assertTrue(opened.stream().noneMatch(url -> url.contains("lantern-walk")));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // All activities started through the application are drained, so every offer that was
            // opened is collected.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                opened.add(intent.getDataString());
            }
        }
        // The URLs are compared as sets because the order depends on which bubble each tap hit.
        assertEquals(new HashSet<>(Arrays.asList("market://details?id=com.example.offers.skyline",
                "amzn://apps/android?p=com.example.offers.riverrun", "https://www.example.com/lantern-walk")), new HashSet<>(opened));
        // Only the web link asks for confirmation. The two store links open directly and count as
        // appstoreOpen events.
        assertEquals(1, dialogs);
        assertEquals(3, hitsStartingWith("event offer/activate/"));
        assertEquals(2, hitsStartingWith("event offer/appstoreOpen/"));
        assertEquals(1, hitsStartingWith("event offer/webpageOpen/Lantern Walk/"));
        // the store opens are clicks for the conversion tracker
        waitFor(() -> server.conversionRequests.stream().filter(r -> r.startsWith("/conversionTracker/storeEvent?")).count() == 2);
    }

    @Test
    public void deactivateClosesTheUiAndCloseReleasesTheSession() {
        start(OfferSession.StoreType.STORE_TYPE_GOOGLEPLAY);
        activate();
        waitFor(() -> !bubbles(activity).isEmpty());

        session.deactivateUI();
        // offersClosed is reported as soon as deactivateUI returns, although the view is removed
        // later.
        assertTrue(listener.calls.contains("offersClosed"));
        waitFor(() -> controller(activity) == null); // animated, then the view goes
        // The call is expected to have no effect. The final list holds exactly two offersClosed,
        // one for each time the UI was up.
        session.deactivateUI(); // no UI: nothing
        assertTrue(hits().contains("event gui/close/null/null"));

        // shown again, then the session closes with its UI up: the UI closes first
        activate();
        waitFor(() -> !bubbles(activity).isEmpty());
        session.closeSession();
        List<String> calls = new ArrayList<>(listener.calls);
        // pauseDrawing and restartDrawing are removed because how many of them occur depends on
        // timing.
        calls.removeAll(Arrays.asList("pauseDrawing", "restartDrawing"));
        assertEquals(Arrays.asList("offersClosed", "offersClosed", "offersReleased"), calls);
        waitFor(() -> controller(activity) == null);
    }

    @Test
    public void lifecycleCallsReachTheGui() {
        start(OfferSession.StoreType.STORE_TYPE_GOOGLEPLAY);
        activate();
        waitFor(() -> bubbles(activity).size() >= 2);

        // pause: no frames are drawn (the bubbles stand still) and the events are sent
        int sent = analytics.getHits().size();
        session.onPause();
        assertTrue(analytics.getDispatchedCount() >= sent);
        // 100 ms lets the last frame finish. The positions must then be unchanged over the next
        // 500 ms, and must change within 500 ms of resume.
        settle(100);
        List<PointF> still = bubbles(activity);
        settle(500);
        assertEquals(still, bubbles(activity));
        session.onResume();
        settle(500);
        assertNotEquals(still, bubbles(activity));

        Bundle state = new Bundle();
        session.onSaveInstanceState(activity, state);
        // The saved state records that the UI was active and the ordinal of its corner. Restoring
        // that state after a configuration change leaves bubbles on screen.
        assertTrue(state.getBoolean("offerUIWasActive"));
        assertEquals(OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT.ordinal(), state.getInt("offerUICorner"));
        session.onConfigurationChanged(activity, new Configuration(activity.getResources().getConfiguration()));
        session.onRestoreInstanceState(activity, state);
        settle(300);
        assertFalse(bubbles(activity).isEmpty());
    }
}
