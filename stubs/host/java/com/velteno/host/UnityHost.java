/*
 * Runs a Robolectric test playing a Unity game's side of OffersUnity: it starts the local
 * OffersServer, points sessions at it by system property, registers one Unity method per callback
 * identifier through reflection, and drives a session from start to close, printing the session's
 * log lines and UnityPlayer's messages. settle advances the main looper in 20 ms steps with
 * matching real sleeps, since the GL thread draws in real time, and waitFor repeats it until its
 * condition holds or 30 seconds pass. sessionCalls and printMessages keep cursors into the
 * "Offers" log and the message list, so each print shows only new entries.
 */
package com.velteno.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.unity3d.player.UnityPlayer;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.offersunityplugin.OffersCallbackIdentifier;
import com.velteno.offersunityplugin.OffersUnity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part of driving liboffers through OffersUnity, with Robolectric as the host and
 * the stand-in offers server (README):
 *   mvn -B -q test -Dtest=UnityHost -Dsurefire.failIfNoSpecifiedTests=false
 * As a Unity game would: builds OffersUnity over its activity, registers a Unity object for every
 * callback, starts a session, sets frame interval and update method, shows the offers UI, taps
 * the grey background beside the bubbles, forwards the activity's lifecycle, hides the UI and
 * closes the session. Every UnitySendMessage that reaches the stand-in UnityPlayer is printed as
 * it arrives.
 */
@RunWith(HostTestRunner.class)
public class UnityHost {

    /** The Unity object that receives the callbacks, and its method for each identifier */
    private static final String UNITY_OBJECT = "OffersListener";
    private static final String[] UNITY_METHODS = {"OnOffersClosed", "OnOffersReleased", "OnPauseDrawing", "OnRestartDrawing"};

    private int messagesPrinted;
    private int sessionLogsSeen;

    @Test
    public void run() throws Exception {
        OffersServer server = OffersServer.start();
        System.setProperty(Config.OFFERS_SERVER_PROPERTY, server.getBaseUrl());
        try {
            UnityPlayer.messages.clear();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);

            OffersUnity offers = new OffersUnity(activity);
            System.out.println("new OffersUnity(activity); Unity registers " + UNITY_OBJECT + " for:");
            for (int id = 0; id < OffersCallbackIdentifier.OFFERS_CALLBACK_LAST_ITEM.ordinal(); id++) {
                register(offers, id, UNITY_OBJECT, UNITY_METHODS[id]);
                System.out.println("  " + id + " " + OffersCallbackIdentifier.values()[id] + " -> " + UNITY_OBJECT + "." + UNITY_METHODS[id]);
            }

            System.out.println("OffersUnity.onPause/onResume/onSaveInstanceState before a session:");
            OffersUnity.onPause();
            OffersUnity.onResume();
            Bundle early = new Bundle();
            OffersUnity.onSaveInstanceState(activity, early);
            System.out.println("  reached nothing: " + sessionCalls() + ", saved state " + early);

            int store = OfferSession.StoreType.STORE_TYPE_GOOGLEPLAY.ordinal();
            System.out.println("initialiseOffersSessionOnUIThread(\"universal\", " + store + ")");
            offers.initialiseOffersSessionOnUIThread("universal", store);
            waitFor(() -> sessionStart(analytics) != null && server.imageRequests.size() == 3);
            System.out.println("  offers server: feed for store type " + server.feedRequests.get(0).get("x-crystal-storetype")
                    + ", images " + server.imageRequests);
            System.out.println("  session started: " + sessionStart(analytics));

            System.out.println("setUpdateMethodOnUIThread(" + OfferSession.OffersUpdateMethod.TIMER.ordinal()
                    + "), setFrameIntervalOnUIThread(" + OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_MEDIUM.ordinal() + ")");
            offers.setUpdateMethodOnUIThread(OfferSession.OffersUpdateMethod.TIMER.ordinal());
            offers.setFrameIntervalOnUIThread(OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_MEDIUM.ordinal());

            int corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT.ordinal();
            int interval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_MEDIUM.ordinal();
            System.out.println("activateOffersUIOnUIThread(" + corner + ", " + interval + ")");
            offers.activateOffersUIOnUIThread(corner, interval);
            ViewGroup content = activity.findViewById(android.R.id.content);
            OpenGLViewController gui = (OpenGLViewController) content.getChildAt(content.getChildCount() - 1);
            settle(200);
            System.out.println("  GUI over the activity: " + gui.getClass().getSimpleName() + " " + gui.getWidth() + "x" + gui.getHeight()
                    + ", frame interval " + gui.frameInterval());
            System.out.println("  bubbles are released and the grey background layer comes on");
            waitFor(() -> UnityPlayer.messages.size() == 1);
            settle(2000);
            System.out.println("  bubbles on screen (corner bubble included): " + ((BubbleViewController) gui).numberOfBubblesActive());

            System.out.println("tap on the grey background beside the bubbles (they fade away)");
            tapEmptySpace(gui);
            waitFor(() -> UnityPlayer.messages.size() == 2);
            settle(500);
            System.out.println("  bubbles on screen (corner bubble included): " + ((BubbleViewController) gui).numberOfBubblesActive());
            sessionCalls();

            System.out.println("Unity's activity forwards its lifecycle:");
            OffersUnity.onPause();
            System.out.println("  OffersUnity.onPause(): " + sessionCalls() + ", analytics hits dispatched: "
                    + analytics.getDispatchedCount() + " of " + analytics.getHits().size());
            OffersUnity.onResume();
            System.out.println("  OffersUnity.onResume(): " + sessionCalls());
            Bundle state = new Bundle();
            OffersUnity.onSaveInstanceState(activity, state);
            System.out.println("  OffersUnity.onSaveInstanceState(activity, state): " + sessionCalls() + ", saved " + state);
            OffersUnity.onConfigurationChanged(activity, new Configuration(activity.getResources().getConfiguration()));
            System.out.println("  OffersUnity.onConfigurationChanged(activity, config): " + sessionCalls());
            OffersUnity.onRestoreInstanceState(activity, state);
            System.out.println("  OffersUnity.onRestoreInstanceState(activity, state): " + sessionCalls());
            settle(500);

            System.out.println("deactivateOffersUIOnUIThread()");
            offers.deactivateOffersUIOnUIThread();
            waitFor(() -> gui.getParent() == null);
            System.out.println("  " + sessionCalls() + ", GUI removed from the activity: " + (content.indexOfChild(gui) < 0));

            System.out.println("closeOffersSessionOnUIThread()");
            offers.closeOffersSessionOnUIThread();
            settle(300);
            System.out.println("  " + sessionCalls());
            OffersUnity.onPause();
            System.out.println("OffersUnity.onPause() after the session closed: " + sessionCalls());
            System.out.println("Unity received " + UnityPlayer.messages.size() + " messages: " + UnityPlayer.messages);
        } finally {
            server.stop();
            System.clearProperty(Config.OFFERS_SERVER_PROPERTY);
        }
    }

    /** Registers a Unity object's method for a callback, as Unity does over JNI */
    private static void register(OffersUnity offers, int id, String object, String method) throws Exception {
        Method register = OffersUnity.class.getDeclaredMethod("registerForOffersNotification", int.class, String.class, String.class);
        register.setAccessible(true);
        register.invoke(offers, id, object, method);
    }

    /** The analytics "session start" event's label, once the session has its offers config */
    private static String sessionStart(GoogleAnalytics analytics) {
        for (Map<String, String> hit : analytics.getHits()) {
            if ("session".equals(hit.get("&ec")) && "start".equals(hit.get("&ea"))) {
                return hit.get("&el");
            }
        }
        return null;
    }

    /** What the session's public API logged since the last call */
    private String sessionCalls() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Offers");
        StringBuilder calls = new StringBuilder();
        for (; sessionLogsSeen < logs.size(); sessionLogsSeen++) {
            calls.append(calls.length() > 0 ? "; " : "").append(logs.get(sessionLogsSeen).msg);
        }
        return "session got [" + calls + "]";
    }

    /**
     * Taps the spot furthest from the bubbles, as a user would: looked for on the GL thread, which
     * moves the bubbles
     */
    private void tapEmptySpace(OpenGLViewController gui) throws Exception {
        CompletableFuture<PointF> spot = new CompletableFuture<>();
        gui.getOpenGLView().queueEvent(() -> {
            for (int margin = 80; margin >= 0 && !spot.isDone(); margin -= 20) {
                PointF point = emptySpot(gui.getWidth(), gui.getHeight(), margin);
                if (point != null) {
                    spot.complete(point);
                }
            }
            spot.complete(null);
        });
        PointF point = spot.get(5, TimeUnit.SECONDS);
        long now = SystemClock.uptimeMillis();
        View view = gui;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    /** A point with no bubble within margin pixels, or null */
    private static PointF emptySpot(int width, int height, int margin) {
        for (int y = 10; y < height - 10; y += 10) {
            for (int x = 10; x < width - 10; x += 10) {
                boolean clear = true;
                for (int dy = -margin; dy <= margin && clear; dy += 10) {
                    for (int dx = -margin; dx <= margin && clear; dx += 10) {
                        clear = Scenegraph.getInstance().pointCollision(new PointF(x + dx, y + dy)) == null;
                    }
                }
                if (clear) {
                    return new PointF(x, y);
                }
            }
        }
        return null;
    }

    private void printMessages() {
        synchronized (UnityPlayer.messages) {
            for (; messagesPrinted < UnityPlayer.messages.size(); messagesPrinted++) {
                System.out.println("  -> UnitySendMessage " + UnityPlayer.messages.get(messagesPrinted));
            }
        }
    }

    /** Lets the main looper's clock follow real time (the GL thread draws in real time) */
    private void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            printMessages();
            Thread.sleep(20);
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            settle(20);
        }
    }
}
