package com.velteno.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionFactory;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.renderer.opengl.TextureManager;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The liboffers example (README), with Robolectric as Android and the stand-in offers server:
 *   mvn -B -q test -Dtest=OffersExample -Dsurefire.failIfNoSpecifiedTests=false
 * As a partner app: starts an offers session over a plain activity, shows the bubbles in the
 * bottom-left corner, taps them one by one (a tap on the corner bubble releases it, a tap on a
 * floating bubble pops it and opens its offer; a web link asks first and the user presses OK),
 * then closes the UI and the session, printing what the app, the store, the analytics and the
 * conversion tracker got. Its static helpers also serve the session tests.
 */
@RunWith(HostTestRunner.class)
public class OffersExample {

    @Test
    public void run() throws Exception {
        OffersServer server = OffersServer.start();
        System.setProperty(Config.OFFERS_SERVER_PROPERTY, server.getBaseUrl());
        try {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
            Activity activity = startActivity();
            Listener listener = new Listener(true);
            OfferSession session = OfferSessionFactory.getInstance(listener, "universal",
                    OfferSession.StoreType.STORE_TYPE_GOOGLEPLAY, activity);
            waitFor(() -> server.imageRequests.size() == 3);
            settle(300);
            System.out.println("offers server: feed request " + server.feedRequests.get(0));
            System.out.println("offers server: images " + server.imageRequests);

            session.activateUIOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT,
                    OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
            waitFor(() -> bubbles(activity).size() == 3);
            settle(1500);
            System.out.println("bubbles on screen: " + bubbles(activity).size() + ", badge: " + badge(activity));

            // tap the bubbles one by one, the one farthest from the corner first
            for (int taps = 0; taps < 6 && !bubbles(activity).isEmpty(); taps++) {
                List<PointF> bubbles = bubbles(activity);
                PointF target = bubbles.get(bubbles.size() - 1);
                System.out.println("tap at (" + (int) target.x + ", " + (int) target.y + ")");
                tap(activity, target);
                settle(1500);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("  dialog: " + shadowOf(dialog).getMessage() + " -> OK");
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    settle(300);
                }
                for (Intent opened; (opened = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
                    System.out.println("  opened: " + opened.getAction() + " " + opened.getDataString());
                }
                System.out.println("  bubbles on screen: " + bubbles(activity).size() + ", badge: " + badge(activity));
            }

            session.deactivateUI();
            waitFor(() -> controller(activity) == null);
            session.closeSession();
            settle(500);

            System.out.println("== Google Analytics (stand-in) hits:");
            for (Map<String, String> hit : analytics.getHits()) {
                System.out.println("  " + hit(hit));
            }
            System.out.println("== conversion tracker (stand-in server) requests:");
            for (String request : server.conversionRequests) {
                System.out.println("  " + request);
            }
            System.out.println("== listener calls: " + listener.calls);
        } finally {
            System.clearProperty(Config.OFFERS_SERVER_PROPERTY);
            server.stop();
        }
    }

    /** The partner app's side: what the session tells it */
    public static class Listener implements OfferSessionListener {
        public final List<String> calls = new CopyOnWriteArrayList<>();
        private final boolean print;

        public Listener(boolean print) {
            this.print = print;
        }

        private void call(String name) {
            calls.add(name);
            if (print) {
                System.out.println("listener: " + name);
            }
        }

        @Override public void offersClosed() { call("offersClosed"); }
        @Override public void offersReleased() { call("offersReleased"); }
        @Override public void pauseDrawing() { call("pauseDrawing"); }
        @Override public void restartDrawing() { call("restartDrawing"); }
    }

    /** A plain activity with the game's content view, laid out on the screen */
    public static Activity startActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View game = new View(activity);
        game.setBackgroundColor(Color.BLUE);
        activity.setContentView(game);
        settle(100);
        return activity;
    }

    /** "event category/action/label/value" or "screenview name" */
    public static String hit(Map<String, String> hit) {
        return hit.get("&t").equals("event")
                ? "event " + hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") + "/" + hit.get("&ev")
                : "screenview " + hit.get("&cd");
    }

    /** The offers GUI's view controller over the activity's content, or null */
    public static ViewGroup controller(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof OpenGLViewController ? (ViewGroup) last : null;
    }

    /** Runs on the GUI's GL thread and waits for the result */
    public static <T> T onGl(Activity activity, Callable<T> work) {
        OpenGLView view = ((OpenGLViewController) controller(activity)).getOpenGLView();
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return result.get();
    }

    /**
     * The centres of the bubbles on screen, in the view's touch coordinates (bubble positions have
     * y up from the screen's bottom), nearest to the bottom-left corner first; none without a GUI
     */
    public static List<PointF> bubbles(Activity activity) {
        if (controller(activity) == null) {
            return new ArrayList<>();
        }
        RectF screen = DeviceUtils.screenbounds(activity);
        return onGl(activity, () -> {
            List<SceneNode> found = new ArrayList<>();
            for (float y = 0; y < screen.height(); y += 8) {
                for (float x = 0; x < screen.width(); x += 8) {
                    SceneNode hit = Scenegraph.getInstance().pointCollision(new PointF(x, y));
                    if (hit instanceof BubbleNodeOpenGLImpl && !found.contains(hit)) {
                        found.add(hit);
                    }
                }
            }
            found.sort((a, b) -> Float.compare(a.position().length(), b.position().length()));
            List<PointF> centres = new ArrayList<>();
            for (SceneNode node : found) {
                centres.add(new PointF(node.position().x, screen.height() - node.position().y));
            }
            return centres;
        });
    }

    /** The number the corner's badge shows, or null without a badge */
    public static String badge(Activity activity) {
        if (controller(activity) == null) {
            return null;
        }
        return onGl(activity, () -> {
            if (Scenegraph.getInstance().numberOfNodesInSceneOfType(BadgeNodeOpenGLImpl.class) == 0) {
                return null;
            }
            for (int n = 1; n < 10; n++) {
                if (TextureManager.getInstance().textureForKey(Integer.toString(n)) != null) {
                    return Integer.toString(n);
                }
            }
            return "?";
        });
    }

    /** A finger down and up at this point of the GUI's view */
    public static void tap(Activity activity, PointF point) {
        long now = SystemClock.uptimeMillis();
        View view = controller(activity);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    /** Lets the main looper's clock follow real time (the GL thread draws in real time) */
    public static void settle(long millis) {
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Settles until the condition holds (at most 30 s) */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            settle(20);
        }
    }
}
