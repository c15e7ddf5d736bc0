/*
 * Drives OfferGuiImpl over a Robolectric activity with a scripted session and a recording
 * telemetry handler, then checks which offers get released, displayed, activated and closed. Each
 * test fills Session with offers, calls start with a config built by config, and then waits on the
 * recorded lists. Touches are aimed by scanning the scenegraph on the GL thread with point and
 * delivered with tap, between pauseDrawing and resumeDrawing. The local broadcasts "closeoffer"
 * and "offerBackgroundLayerActive" are collected by recorder, which is registered in setUp and
 * removed in tearDown only after the GUI has been deactivated.
 */
package com.velteno.liboffers.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.velteno.host.OffersExample;
import com.velteno.host.HostTestRunner;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.renderer.opengl.TextureManager;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The bubble GUI driven as the session drives it, drawn by the GL thread stand-in
 * (GLSurfaceViewShadow), over a plain activity.
 */
@RunWith(HostTestRunner.class)
public class OfferGuiImplTest {

    private Activity activity;
    private OfferGuiImpl gui;
    /**
     * Scripted OfferGuiSession; its config is filled in by start before the GUI is created.
     */
    private final Session session = new Session();
    private final Telemetry telemetry = new Telemetry();
    /**
     * Every intent the recorder receives, in arrival order; copy-on-write so the test thread can
     * read it while broadcasts keep arriving. Read by closeOfferSenders and backgroundLayerStates.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * One receiver serves both actions; setUp registers it once per action.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Image bytes given to each offer by Session.offers; tests set an offer's bitmap to null to
     * hold it back, then restore these bytes.
     */
    private byte[] icon;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through its creation lifecycle, so the GUI can later draw
        // over a visible activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (InputStream in = activity.getAssets().open("universal/images/badge.png")) {
            icon = in.readAllBytes();
        }
        // Registered before any GUI exists, so the first background-layer broadcast is not missed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(recorder, new IntentFilter("closeoffer"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(recorder, new IntentFilter("offerBackgroundLayerActive"));
    }

    @After
    public void tearDown() {
        // A one-element array lets the listener lambda set the flag, since captured locals must be
        // effectively final.
        final boolean[] done = {false};
        if (gui != null) {
            // Waits for the deactivation listener before unregistering, so the next test does not
            // start while this GUI is still shutting down.
            gui.deactivateUiWithListener(() -> done[0] = true, false);
            waitFor(() -> done[0]);
        }
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(recorder);
    }

    @Test
    public void autoReleaseStaysWithinTheLimitAndClosedOffersAreNotReleasedAgain() {
        session.offers(101, 102, 103);
        // Two bubbles at a time, three to auto-release, corner tap of one, no enforced order, grey
        // background on.
        start(config(2, 3, 1, false, true));

        // three to auto-release, but at most two bubbles at a time
        waitFor(() -> session.released.size() == 2);
        // The settle gives a third release time to appear wrongly; displayed must still hold only
        // the first two.
        settle(1000);
        assertEquals(Arrays.asList("101", "102"), telemetry.displayed);
        assertEquals(Boolean.TRUE, lastBackgroundLayerActive());

        // a tap beside the bubbles on the grey background dismisses them: they fade and close
        gui.pauseDrawing();
        // Drawing is paused so the bubbles stay where they are between finding an empty point and
        // tapping it.
        PointF empty = onGl(() -> point(false));
        tap(empty);
        gui.resumeDrawing();
        waitFor(() -> telemetry.closed.size() == 2);
        waitFor(() -> closeOfferSenders().size() == 2);
        settle(300);
        // Checked again after the settle, so that a late duplicate close would be caught.
        assertEquals(2, closeOfferSenders().size());
        // Two distinct ownerhashcode values show that each closed bubble sent its own broadcast.
        assertEquals(2, closeOfferSenders().stream().distinct().count());

        // the closed offers leave room: the third auto-release goes out, never a closed offer again
        waitFor(() -> telemetry.displayed.size() == 3);
        settle(1500);
        assertEquals(Arrays.asList("101", "102", "103"), telemetry.displayed);
        // At some point the layer was reported inactive after the bubbles closed, and the last
        // report is active again for the third offer.
        assertTrue(backgroundLayerStates().contains(false));
        assertEquals(Boolean.TRUE, lastBackgroundLayerActive());
    }

    @Test
    public void cornerBubbleShowsTheBadgeAndATapReleasesTheCornerTapCount() {
        session.offers(101, 102, 103, 104);
        // Up to three bubbles, nothing auto-released, a corner tap releases two, no enforced
        // order, no grey background.
        start(config(3, 0, 2, false, false));

        // nothing to auto-release: one corner bubble, and only one although three may show
        waitFor(() -> telemetry.displayed.size() == 1);
        settle(800);
        assertEquals(Arrays.asList("101"), telemetry.displayed);
        // badge: free places + 1 = 3 (not capped by the 4 new offers)
        assertNotNull(onGl(() -> TextureManager.getInstance().textureForKey("3")));

        gui.pauseDrawing();
        // With a single bubble on screen, the first bubble the scan finds is the corner bubble.
        PointF corner = onGl(() -> point(true));
        tap(corner);
        gui.resumeDrawing();

        // the tapped bubble is released and two more come (cornerTap 2): one floats, one goes to the corner
        waitFor(() -> telemetry.displayed.size() == 3);
        // Tapping the corner bubble releases it, which Session records through
        // offerWasReleasedWithIndex.
        waitFor(() -> session.released.contains("101"));
        settle(1500);
        assertEquals(Arrays.asList("101", "102", "103"), telemetry.displayed);
        assertTrue(session.released.contains("102"));
        // 103 is displayed but not released, because it is the bubble that went back to the
        // corner.
        assertFalse(session.released.contains("103"));
    }

    @Test
    public void tappedBubblePopsAndItsOfferIsActivated() {
        session.offers(101);
        // One bubble, auto-released, so the tap lands on a floating bubble rather than a corner
        // one.
        start(config(1, 1, 1, false, false));
        waitFor(() -> session.released.contains("101"));
        settle(300);

        gui.pauseDrawing();
        PointF bubble = onGl(() -> point(true));
        tap(bubble);
        gui.resumeDrawing();

        waitFor(() -> !session.activated.isEmpty());
        // Session and telemetry each record the activation separately; both must name 101.
        assertEquals("101", session.activated.get(0));
        assertEquals(Arrays.asList("101"), telemetry.activated);
        // point(true) returns null once no bubble node is left in the scenegraph, so this waits
        // for the pop to finish.
        waitFor(() -> onGl(() -> point(true)) == null);
    }

    @Test
    public void enforcedOrderWaitsUntilTheOffersInOrderAreReady() {
        session.offers(101, 102);
        session.offers.get(0).setBitmapData(null); // the first offer's image is not there yet
        // Order is enforced, so 102 being ready must not let it go out before 101.
        start(config(3, 2, 1, true, false));

        // With order enforced, nothing may be displayed during this wait while 101 has no image.
        settle(1500);
        assertTrue(telemetry.displayed.isEmpty());

        session.offers.get(0).setBitmapData(icon);
        // Tells the GUI the data changed, so it asks the session again instead of waiting on its
        // own.
        gui.offerDataUpdatedWithConfig(session.config);
        waitFor(() -> telemetry.displayed.size() == 2);
        assertEquals(Arrays.asList("101", "102"), telemetry.displayed);
    }

    @Test
    public void autoReleaseWaitsWithoutSpinningForAnOfferThatIsNotReadyYet() {
        session.offers(101, 102);
        session.offers.get(1).setBitmapData(null); // the second offer's image is not there yet
        // Two to auto-release without enforced order, so 101 goes out while 102 is not ready.
        start(config(3, 2, 1, false, false));

        waitFor(() -> telemetry.displayed.size() == 1);
        settle(500);
        // asked counts calls to nextOfferDataFromListUsingFilter. Staying under 20 across the wait
        // shows the GUI is not asking over and over while 102 stays unready.
        assertTrue("asked " + session.asked + " times", session.asked < 20);

        session.offers.get(1).setBitmapData(icon);
        gui.offerDataUpdatedWithConfig(session.config);
        waitFor(() -> telemetry.displayed.size() == 2);
        assertEquals(Arrays.asList("101", "102"), telemetry.displayed);
    }

    @Test
    public void greyBackgroundFadesAllTheWayToItsColour() {
        session.offers(101);
        // A single auto-released bubble with the grey background on, so the background layer
        // becomes active.
        start(config(1, 1, 1, false, true));
        waitFor(() -> Boolean.TRUE.equals(lastBackgroundLayerActive()));
        settle(1500);
        // The controller is cast to reach its OpenGLView, whose colour state is then read on the
        // GL thread.
        OpenGLView view = ((OpenGLViewController) controller()).getOpenGLView();
        // False after the settle is taken as the fade having reached its target colour rather than
        // still changing.
        assertFalse(onGl(view::hasBackgroundColourChanged));
    }

    // --- driving the GUI ---

    private OfferConfig config(int max, int autoRelease, int cornerTap, boolean enforceOrder, boolean greyBackground) {
        // Arguments are in the order max bubbles, auto-release count, corner-tap count, enforced
        // order, grey background. For example, config(2, 3, 1, false, true) allows two bubbles at
        // once out of three to auto-release. Size and corner position adjustments stay at 1.0 for
        // every test.
        OfferConfig config = new OfferConfig();
        config.setNumberOfOffers(max);
        config.setNumberOfOffersAutoReleased(autoRelease);
        config.setNumberOfOffersCornerTap(cornerTap);
        config.setEnforceOrder(enforceOrder);
        config.setGreyBackground(greyBackground);
        config.setBubbleSizeAdjust(1.0);
        config.setCornerPositionAdjust(1.0);
        return config;
    }

    private void start(OfferConfig config) {
        // Must come first: Session.nextOfferDataFromListUsingFilter reads config.getEnforceOrder()
        // and getOfferConfig returns this field, so both would see null if the GUI asked before it
        // was set.
        session.config = config;
        gui = new OfferGuiImpl(activity.getApplicationContext());
        // initialise hands over config, session and telemetry, and must run before
        // startDrawingOverActivity.
        gui.initialise(config, "universal", session, telemetry);
        gui.startDrawingOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT,
                OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
    }

    /** The GUI's view controller, added last to the activity's content */
    private ViewGroup controller() {
        return OffersExample.controller(activity);
    }

    /** Runs on the GUI's GL thread and waits for the result */
    private <T> T onGl(Callable<T> work) {
        return OffersExample.onGl(activity, work);
    }

    /**
     * On the GL thread: the centre of a bubble (onBubble) or a point on no bubble, in the view
     * coordinates the GUI hit-tests touches in (bubble positions have y up from the screen's bottom)
     */
    private PointF point(boolean onBubble) {
        // Scans a grid with a 10-pixel step from (20, 20), row by row, and returns the first point
        // that matches.
        RectF screen = DeviceUtils.screenbounds(activity);
        for (float y = 20; y < screen.height(); y += 10) {
            for (float x = 20; x < screen.width(); x += 10) {
                SceneNode hit = Scenegraph.getInstance().pointCollision(new PointF(x, y));
                if (onBubble && hit instanceof BubbleNodeOpenGLImpl) {
                    // A bubble's position has y measured up from the bottom, so it is flipped into
                    // view coordinates. For example, with an 800-high screen, a bubble at y 100 is
                    // tapped at y 700.
                    return new PointF(hit.position().x, screen.height() - hit.position().y);
                }
                if (!onBubble && hit == null) {
                    // The scan point is already in view coordinates, so it is returned unchanged.
                    return new PointF(x, y);
                }
            }
        }
        // Null when nothing matches, for example after the last bubble has popped.
        return null;
    }

    private void tap(PointF point) {
        OffersExample.tap(activity, point);
    }

    private void settle(long millis) {
        OffersExample.settle(millis);
    }

    private void waitFor(BooleanSupplier condition) {
        OffersExample.waitFor(condition);
    }

    private List<Integer> closeOfferSenders() {
        List<Integer> senders = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("closeoffer")) {
                // A missing ownerhashcode extra would be counted as 0.
                senders.add(intent.getIntExtra("ownerhashcode", 0));
            }
        }
        return senders;
    }

    private List<Boolean> backgroundLayerStates() {
        List<Boolean> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("offerBackgroundLayerActive")) {
                // A missing "active" extra counts as false.
                states.add(intent.getBooleanExtra("active", false));
            }
        }
        return states;
    }

    private Boolean lastBackgroundLayerActive() {
        List<Boolean> states = backgroundLayerStates();
        // Null until the first background-layer broadcast, which is why callers compare with
        // Boolean.TRUE.equals.
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    // --- test doubles ---

    /** Answers as the offers session does, from a list of offers in order (ready = has an image) */
    private class Session implements OfferGuiSession {
        /**
         * Offers in the order the session hands them out; readiness comes from each offer's
         * bitmap.
         */
        final List<Offer> offers = new ArrayList<>();
        /**
         * Ids the GUI reported released; tests wait on this list, and hasOfferBeenDisplayed and
         * remainingNewOffersToDisplay read it.
         */
        final List<String> released = new CopyOnWriteArrayList<>();
        final List<String> activated = new CopyOnWriteArrayList<>();
        OfferConfig config;
        /**
         * Number of calls to nextOfferDataFromListUsingFilter; read by
         * autoReleaseWaitsWithoutSpinningForAnOfferThatIsNotReadyYet.
         */
        int asked;

        void offers(long... ids) {
            for (long id : ids) {
                Offer offer = new Offer();
                offer.setId(id);
                // Each offer gets the bytes read in setUp, so it is ready unless a test clears
                // them.
                offer.setType("googleplay");
                offer.setBitmapData(icon);
                offers.add(offer);
            }
        }

        /**
         * Keeps list order and compares ids as strings against the ids the GUI passes in.
         */
        private List<Offer> notReleased(ArrayList<String> releasedIds) {
            List<Offer> result = new ArrayList<>();
            for (Offer offer : offers) {
                if (!releasedIds.contains(offer.getId().toString())) {
                    result.add(offer);
                }
            }
            return result;
        }

        @Override
        public void activateOfferWithIndex(Offer offer, Integer index) {
            activated.add(offer.getId().toString());
        }

        @Override
        public boolean areOffersWithCountReadyInOrder(Integer numberOfOffers, ArrayList<String> releasedIds) {
            // Looks only at the first numberOfOffers offers still unreleased. For example, with
            // 101 released and a count of 2, only 102 is checked. The answer is false when none
            // remain.
            List<Offer> next = notReleased(releasedIds);
            next = next.subList(0, Math.min(numberOfOffers, next.size()));
            return !next.isEmpty() && next.stream().allMatch(Offer::readyToDisplay);
        }

        @Override
        public boolean hasOfferBeenDisplayed(String offerId) {
            // Released counts as displayed in this session.
            return released.contains(offerId);
        }

        @Override
        public Offer nextOfferDataFromListUsingFilter(ArrayList<String> releasedIds) {
            if (++asked > 1000) {
                throw new IllegalStateException("asked again and again"); // ends a check that spins
            }
            for (Offer offer : notReleased(releasedIds)) {
                // Without enforced order, the first ready offer is returned. With enforced order,
                // the loop stops at the first unreleased offer and returns it only if ready. So
                // with 101 unready and 102 ready, it returns null.
                if (offer.readyToDisplay() || config.getEnforceOrder()) {
                    return offer.readyToDisplay() ? offer : null;
                }
            }
            return null;
        }

        @Override
        public boolean offerDataAvailable() {
            return offers.stream().anyMatch(Offer::readyToDisplay);
        }

        @Override
        public void offerWasReleasedWithIndex(Offer offer, Integer index) {
            released.add(offer.getId().toString());
        }

        @Override
        public int remainingNewOffersToDisplay() {
            // Counts ready offers that the GUI has not reported released.
            return (int) offers.stream().filter(o -> o.readyToDisplay() && !released.contains(o.getId().toString())).count();
        }

        @Override
        public OfferConfig getOfferConfig() {
            return config;
        }
    }

    /**
     * Collects ids per telemetry event; copy-on-write like the other lists the tests poll.
     */
    private static class Telemetry implements OfferGuiTelemetryHandler {
        final List<String> displayed = new CopyOnWriteArrayList<>();
        final List<String> activated = new CopyOnWriteArrayList<>();
        final List<String> closed = new CopyOnWriteArrayList<>();

        @Override
        public void offerWasDisplayedWithIndex(Offer offer, Integer index) {
            displayed.add(offer.getId().toString());
        }

        @Override
        public void offerWasActivatedWithIndex(Offer offer, Integer index) {
            activated.add(offer.getId().toString());
        }

        /**
         * Records nothing; releases are checked through Session.released.
         */
        @Override
        public void offerWasReleasedWithIndex(Offer offer, Integer index) {
        }

        @Override
        public void offerWasClosedWithIndex(Offer offer, Integer index) {
            closed.add(offer.getId().toString());
        }
    }
}
