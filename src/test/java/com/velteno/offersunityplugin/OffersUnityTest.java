/*
 * Drives OffersUnity the way Unity's side calls it, passing enum ordinals as integers. Each test
 * gets a new local offers server, whose base URL is put in a system property, plus a new activity
 * and a new OffersUnity. Results are read from the server's feed requests, the Google Analytics
 * session-start hits, UnityPlayer's recorded messages, the "Offers" log tag and the views in the
 * activity's content. The GUI's GL thread runs in real time, so the waits advance both the main
 * looper's clock and the wall clock.
 */
package com.velteno.offersunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.unity3d.player.UnityPlayer;
import com.velteno.host.HostTestRunner;
import com.velteno.host.OffersServer;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.renderer.ViewController;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * OffersUnity driven as Unity drives it, over a session against the stand-in offers server.
 */
@RunWith(HostTestRunner.class)
public class OffersUnityTest {

    private OffersServer server;
    private Activity activity;
    private OffersUnity offers;
    private GoogleAnalytics analytics;
    /**
     * Set in setUp. sessionStarts reads only hits after this mark and never moves it.
     */
    private int hitsBefore;

    @Before
    public void setUp() throws Exception {
        server = OffersServer.start();
        // Set before OffersUnity is built, so the session's feed requests go to this test's
        // server.
        System.setProperty(Config.OFFERS_SERVER_PROPERTY, server.getBaseUrl());
        // UnityPlayer.messages is a static list, so it would otherwise keep earlier tests'
        // messages.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        analytics = GoogleAnalytics.getInstance(activity);
        hitsBefore = analytics.getHits().size();
        offers = new OffersUnity(activity);
    }

    @After
    public void tearDown() throws Exception {
        // the session is static: close it so the next test starts clean
        offers.closeOffersSessionOnUIThread();
        // Waits for the GUI view to leave the content, so the server is not stopped under a
        // session still in use.
        waitFor(() -> gui() == null);
        server.stop();
        // Cleared so the server URL does not carry over into later tests.
        System.clearProperty(Config.OFFERS_SERVER_PROPERTY);
    }

    @Test
    public void initialiseStartsASessionWithTheThemeAndStoreAndReusesIt() throws Exception {
        // The AMAZON ordinal must come back as "amazon", both in the first feed request's
        // x-crystal-storetype header and in the session-start label.
        offers.initialiseOffersSessionOnUIThread("universal", OfferSession.StoreType.STORE_TYPE_AMAZON.ordinal());
        waitFor(() -> sessionStarts().size() == 1);

        assertEquals("amazon", server.feedRequests.get(0).get("x-crystal-storetype"));
        assertTrue(sessionStarts().get(0), sessionStarts().get(0).contains("store=amazon, theme=universal"));

        // a second initialise keeps the live session: no new session starts
        offers.initialiseOffersSessionOnUIThread("other", OfferSession.StoreType.STORE_TYPE_GOOGLEPLAY.ordinal());
        // A fixed wait rather than waitFor, because the check is that nothing more happens.
        idleFor(500);
        assertEquals(1, server.feedRequests.size());
        assertEquals(1, sessionStarts().size());
    }

    @Test
    public void activateShowsTheGuiAndDeactivateAndCloseTellUnity() throws Exception {
        offers.registerForOffersNotification(OffersCallbackIdentifier.OFFERSCLOSED.ordinal(), "Menu", "OnClosed");
        offers.registerForOffersNotification(OffersCallbackIdentifier.OFFERSRELEASED.ordinal(), "Menu", "OnReleased");
        startSession();

        offers.activateOffersUIOnUIThread(OfferSession.OffersCorner.OFFERS_CORNER_TOP_RIGHT.ordinal(),
                OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_MEDIUM.ordinal());
        // Read at once with no wait, so the view must already be attached when activate returns.
        View gui = gui();
        assertTrue(gui instanceof BubbleViewController);
        // The frame interval ordinal passed to activate must reach the view as the enum value.
        assertEquals(OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_MEDIUM, ((ViewController) gui).frameInterval());

        offers.deactivateOffersUIOnUIThread();
        waitFor(() -> gui() == null);
        // Only OnClosed has been sent. The empty parentheses show an empty message string, since
        // UnityPlayer records "object.method(message)".
        assertEquals(Arrays.asList("Menu.OnClosed()"), UnityPlayer.messages);

        offers.closeOffersSessionOnUIThread();
        // Runs the main-thread work that close posts, before OnReleased is checked.
        idle();
        assertEquals(Arrays.asList("Menu.OnClosed()", "Menu.OnReleased()"), UnityPlayer.messages);
    }

    @Test
    public void onlyARegisteredCallbackReachesItsUnityObject() throws Exception {
        offers.registerForOffersNotification(OffersCallbackIdentifier.PAUSEDRAWING.ordinal(), "Bubbles", "Pause");
        // out of range: ignored
        offers.registerForOffersNotification(-1, "Wrong", "Method");
        // The sentinel LAST_ITEM ordinal and 5 must leave no mark either.
        offers.registerForOffersNotification(OffersCallbackIdentifier.OFFERS_CALLBACK_LAST_ITEM.ordinal(), "Wrong", "Method");
        offers.registerForOffersNotification(5, "Wrong", "Method");
        startSession();

        // the GUI's grey background layer comes on, then goes off (RESTARTDRAWING has no object)
        backgroundLayerActive(true);
        backgroundLayerActive(false);
        // Exactly one message. Any of the wrong registrations taking effect would add a
        // "Wrong.Method()" entry.
        assertEquals(Arrays.asList("Bubbles.Pause()"), UnityPlayer.messages);
    }

    @Test
    public void settersTakeUnityIndicesAndLifecycleForwardersReachOnlyALiveSession() throws Exception {
        OffersUnity.onPause();
        OffersUnity.onResume();
        OffersUnity.onConfigurationChanged(activity, new Configuration());
        OffersUnity.onRestoreInstanceState(activity, new Bundle());
        Bundle state = new Bundle();
        OffersUnity.onSaveInstanceState(activity, state);
        assertTrue(state.isEmpty());
        // With no session yet, the static forwarders save no state and log no session call.
        assertTrue(sessionCalls().isEmpty());

        offers.setUpdateMethodOnUIThread(OfferSession.OffersUpdateMethod.LINKED_TO_DRAW.ordinal());
        offers.setFrameIntervalOnUIThread(OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_HIGH.ordinal());
        // 2 and 3 lie outside the update-method and frame-interval enums and surface as the array
        // exception, not as a quiet no-op.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> offers.setUpdateMethodOnUIThread(2));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> offers.setFrameIntervalOnUIThread(3));

        startSession();
        offers.activateOffersUIOnUIThread(OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT.ordinal(),
                OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_HIGH.ordinal());
        OffersUnity.onPause();
        // With a live session, onPause dispatches every recorded analytics hit.
        assertEquals(analytics.getHits().size(), analytics.getDispatchedCount());
        OffersUnity.onResume();
        OffersUnity.onConfigurationChanged(activity, new Configuration());
        OffersUnity.onSaveInstanceState(activity, state);
        OffersUnity.onRestoreInstanceState(activity, state);
        // Each forwarder reached the session exactly once, in call order.
        assertEquals(Arrays.asList("onPause", "onResume", "onConfigurationChanged", "onSaveInstanceState", "onRestoreInstanceState"),
                sessionCalls());
        // The saved state records that the GUI was active, and its corner and frame interval as
        // ordinals, as passed to activate.
        assertTrue(state.getBoolean("offerUIWasActive"));
        assertEquals(OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT.ordinal(), state.getInt("offerUICorner"));
        assertEquals(OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_HIGH.ordinal(), state.getInt("offerUIFrameInterval"));

        // closed: nothing is forwarded any more
        offers.closeOffersSessionOnUIThread();
        waitFor(() -> gui() == null);
        // Counted after close, so a call forwarded later would change the count.
        int calls = sessionCalls().size();
        Bundle after = new Bundle();
        OffersUnity.onSaveInstanceState(activity, after);
        OffersUnity.onPause();
        assertTrue(after.isEmpty());
        assertEquals(calls, sessionCalls().size());
    }

    // --- helpers ---

    /** Initialises the session as Unity does, and waits until its offers config has arrived */
    private void startSession() throws Exception {
        offers.initialiseOffersSessionOnUIThread("universal", OfferSession.StoreType.STORE_TYPE_GOOGLEPLAY.ordinal());
        // Returns once the session-start hit is recorded. The tests treat that as the session
        // being ready.
        waitFor(() -> sessionStarts().size() == 1);
    }

    /** The labels of the analytics "session start" events sent during this test */
    private List<String> sessionStarts() {
        List<String> labels = new ArrayList<>();
        List<Map<String, String>> hits = analytics.getHits();
        for (Map<String, String> hit : hits.subList(hitsBefore, hits.size())) {
            // Keeps only events with category "session" and action "start". The label holds the
            // store and theme, for example "store=amazon, theme=universal".
            if ("session".equals(hit.get("&ec")) && "start".equals(hit.get("&ea"))) {
                labels.add(hit.get("&el"));
            }
        }
        return labels;
    }

    /** The argument-less calls the session's public API logged (its other lines have spaces) */
    private static List<String> sessionCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Offers")) {
            // Entries with a space are the session's other log lines, so only bare method names
            // such as "onPause" are kept.
            if (!item.msg.contains(" ")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    /** What the GUI broadcasts when its grey background layer comes on or goes off */
    private void backgroundLayerActive(boolean active) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("offerBackgroundLayerActive").putExtra("active", active));
        // LocalBroadcastManager delivers through the main looper, so the looper must run before
        // receivers see the broadcast.
        idle();
    }

    /** The GUI's view over the activity, or null */
    private View gui() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GUI is taken to be the last child of the content view. Anything else, or an empty
        // content view, gives null.
        View last = content.getChildCount() > 0 ? content.getChildAt(content.getChildCount() - 1) : null;
        return last instanceof BubbleViewController ? last : null;
    }

    private static void idle() {
        // Runs every task already due on the main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock follow real time (the GUI's GL thread runs in real time) */
    private static void idleFor(long millis) throws InterruptedException {
        // Works in 20 ms steps and rounds up, so 500 ms takes 25 steps and 30 ms takes 2 steps,
        // which is 40 ms.
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 seconds of wall-clock time. Each failed check costs about one 20 ms
        // step.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idleFor(20);
        }
    }
}
