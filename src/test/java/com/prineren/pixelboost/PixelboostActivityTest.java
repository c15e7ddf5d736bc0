/*
 * Tests PixelboostActivity as the host of the game engine. The tests cover startup layout and
 * billing setup, controller and touch input, lifecycle forwarding, and purchase results. What
 * reaches the engine is read from the ShadowPixelboostLib records. What reaches ads, analytics and
 * billing is read from the received lists of Rentavik, FlurryAgent and the registered
 * PlayStoreBilling object. setUp clears every record and registers a fresh billing object, so each
 * test sees only its own calls.
 */
package com.prineren.pixelboost;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.flurry.android.FlurryAgent;
import com.rentavik.lib.conveniencelayer.Rentavik;
import com.velteno.host.GameHost;
import com.velteno.host.HostTestRunner;
import com.velteno.host.PlayStoreBilling;
import com.velteno.host.ShadowPixelboostLib;
import com.velteno.libterms.TermsDialogActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.ouya.console.api.OuyaController;

@RunWith(HostTestRunner.class)
public class PixelboostActivityTest {
    private PlayStoreBilling billing;

    @Before
    public void setUp() {
        GameHost.resetRecords();
        billing = new PlayStoreBilling().register();
    }

    @Test
    public void startLaysOutEngineViewAsksTermsAndSetsUpBilling() throws Exception {
        // visible() lays out the activity, which the surface callbacks and the view size in the
        // expected list depend on.
        ActivityController<PixelboostActivity> controller = GameHost.startGame().visible();
        PixelboostActivity game = controller.get();

        assertSame(game, PixelboostHelpers.mainActivity);
        assertSame(game.pbView, game.layout.getChildAt(0));
        // The test requires that frames are drawn before it reads the surface callbacks, so the GL
        // thread has created and sized its surface.
        assertTrue(GameHost.waitForFrames(0));
        // The surface is created first and then sized to the engine view's measured width and
        // height.
        assertEquals(asList("onSurfaceCreated()", "onSurfaceChanged(" + game.pbView.getWidth() + ", " + game.pbView.getHeight() + ")"),
                ShadowPixelboostLib.surface.subList(0, 2));
        assertNotNull(game.sounds);
        // Right after start, the next activity started is the terms dialog.
        Intent dialog = shadowOf(game).getNextStartedActivity();
        assertEquals(TermsDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertSame(billing, game.mService);
        assertTrue(game.iapReady);
        // Billing setup makes exactly one billing call: a support check for API version 3 and type
        // "inapp", which returns 0.
        assertEquals(asList("isBillingSupported(3, inapp) -> 0"), billing.received);
        assertEquals(asList("onResume()"), ShadowPixelboostLib.received);
        // The activity is run through its remaining lifecycle, so the test ends with it destroyed.
        controller.pause().stop().destroy();
    }

    @Test
    public void controllerInputReachesEngineWithTheDevicesPlayer() {
        PixelboostActivity game = GameHost.startGame().get();
        int player = OuyaController.getPlayerNumByDeviceId(21);
        int otherPlayer = OuyaController.getPlayerNumByDeviceId(22);
        ShadowPixelboostLib.received.clear();

        // These are Android key codes paired with the engine button each one should produce: the
        // D-pad codes 19 to 22 give buttons 11 to 14, A (96) gives 0, B (97) gives 1, Y (100)
        // gives 2, X (99) gives 3, L1 (102) gives 4 and R1 (103) gives 5.
        int[] keys = {19, 20, 21, 22, 96, 97, 100, 99, 102, 103};
        int[] buttons = {11, 12, 13, 14, 0, 1, 2, 3, 4, 5};
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < keys.length; i++) {
            // Each press sends a down event and then an up event for the same player and button,
            // which is why two entries are expected per key.
            GameHost.pressKey(game, 21, keys[i]);
            expected.add("onJoystickButtonDown(" + player + ", " + buttons[i] + ")");
            expected.add("onJoystickButtonUp(" + player + ", " + buttons[i] + ")");
        }
        GameHost.pressKey(game, 22, 19);
        // Menu (82) and back (4) reach the engine as onMenuButton() and onBackButton(), with no
        // player number.
        GameHost.pressKey(game, 22, 82);
        GameHost.pressKey(game, 22, 4);
        // The six values are read as three sticks, each with an x and a y. For example, 0.25f and
        // 0.75f become axes 0 and 1 of stick 2.
        GameHost.moveSticks(game, 22, 0.5f, -0.5f, 1f, -1f, 0.25f, 0.75f);
        expected.addAll(asList("onJoystickButtonDown(" + otherPlayer + ", 11)", "onJoystickButtonUp(" + otherPlayer + ", 11)",
                "onMenuButton()", "onBackButton()",
                "onJoystickAxis(" + otherPlayer + ", 0, 0, 0.5)", "onJoystickAxis(" + otherPlayer + ", 0, 1, -0.5)",
                "onJoystickAxis(" + otherPlayer + ", 1, 0, 1.0)", "onJoystickAxis(" + otherPlayer + ", 1, 1, -1.0)",
                "onJoystickAxis(" + otherPlayer + ", 2, 0, 0.25)", "onJoystickAxis(" + otherPlayer + ", 2, 1, 0.75)"));
        assertEquals(expected, ShadowPixelboostLib.received);
        assertTrue(player != otherPlayer);
    }

    @Test
    public void touchesOnTheEngineViewReachEngine() {
        PixelboostActivity game = GameHost.startGame().get();
        ShadowPixelboostLib.received.clear();

        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Each event has a single pointer at (10, 20). The engine should get it as touch index
            // 0 with the same coordinates.
            game.pbView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 20f, 0));
        }
        assertEquals(asList("onTouchDown(0, 10.0, 20.0)", "onTouchMove(0, 10.0, 20.0)", "onTouchUp(0, 10.0, 20.0)"),
                ShadowPixelboostLib.received);
    }

    @Test
    public void lifecycleReachesEngineGlViewAdsSoundAnalyticsAndBilling() throws Exception {
        ActivityController<PixelboostActivity> controller = GameHost.startGame().visible();
        PixelboostActivity game = controller.get();
        // Answering the terms with age "30" starts ads and analytics. The records are then reset,
        // so only the lifecycle calls that follow are compared.
        GameHost.answerTermsDialog(game, "30");
        GameHost.resetRecords();
        assertTrue(GameHost.waitForFrames(0));

        controller.pause();
        // The 50 ms sleep lets a frame that is already being drawn finish before the count is
        // taken. The count must then stay the same for another 100 ms.
        Thread.sleep(50);
        int framesWhenPaused = ShadowPixelboostLib.frames.get();
        Thread.sleep(100);
        assertEquals(framesWhenPaused, ShadowPixelboostLib.frames.get());
        controller.resume();
        // After resume the count must rise above its paused value.
        assertTrue(GameHost.waitForFrames(framesWhenPaused));
        // finish() before the final pause makes the engine get onPause(true), whereas the earlier
        // plain pause gave onPause(false).
        game.finish();
        controller.pause().stop().destroy();

        assertEquals(asList("onPause(false)", "onResume()", "onPause(true)"), ShadowPixelboostLib.received);
        assertEquals(asList("onPauseActivity", "onResumeActivity", "onPauseActivity", "onDestroyActivity"), Rentavik.received);
        assertEquals(asList("onEndSession"), FlurryAgent.received);
        assertNull(game.sounds);
        // Two service connections are unbound on destroy, the helper is released, and the sounds
        // are set to null.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertNull(game.mHelper);
    }

    @Test
    public void purchaseResultWithoutDataOrWithBrokenDataFails() {
        PixelboostActivity game = GameHost.startGame().get();
        ShadowPixelboostLib.received.clear();

        // Request code 1001 with RESULT_OK is treated as a purchase result. Missing data and
        // purchase data that is not JSON each give onProductPurchaseFailed() with no SKU.
        game.onActivityResult(1001, Activity.RESULT_OK, null);
        game.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));

        assertEquals(asList("onProductPurchaseFailed()", "onProductPurchaseFailed()"), ShadowPixelboostLib.received);
    }
}
