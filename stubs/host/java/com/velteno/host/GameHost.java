package com.velteno.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.prineren.pixelboost.GoogleHelpers;
import com.prineren.pixelboost.PixelboostActivity;
import com.rentavik.lib.conveniencelayer.Rentavik;
import com.synotia.theimpossibleline.VeltenoHelpers;
import com.velteno.libterms.TermsDialogActivity;
import com.velteno.theimpossibleline.android.rowgplay.R;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as Android would, with Robolectric as the host (README):
 *   mvn -B -q test -Dtest=GameHost -Dage=30 -Dsurefire.failIfNoSpecifiedTests=false
 * PixelboostActivity runs with the stand-in Play Store; the user answers the terms dialog with
 * the age given, presses a few controller keys and moves a stick; the game is paused and resumed;
 * then this host acts as the engine calling its store (a purchase reaches the store's buy screen,
 * which answers unpaid), ad and analytics helpers, starts the game
 * a second time and prints what the engine, the ads, analytics and billing received.
 * Its static helpers also serve the tests.
 */
@RunWith(HostTestRunner.class)
public class GameHost {
  /** Input device id of the controller the host plays with. */
  public static final int CONTROLLER = 7;

  @Test
  public void start() throws Exception {
    resetRecords();
    ShadowGoogleHelpers.consumables.add("coins_100");
    ShadowGoogleHelpers.purchasables.add("coins_100");
    PlayStoreBilling billing = new PlayStoreBilling().register();
    billing.catalogue.put("coins_100", "$0.99");
    billing.catalogue.put("no_ads", "$2.99");

    ActivityController<PixelboostActivity> game = startGame().visible();
    waitForFrames(0);
    String age = System.getProperty("age", "30");
    System.out.println(answerTermsDialog(game.get(), age) != null
        ? "first start: terms dialog opened, answered with age " + age
        : "first start: no terms dialog (answer stored)");

    for (int key : new int[] {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_MENU}) {
      pressKey(game.get(), CONTROLLER, key);
    }
    moveSticks(game.get(), CONTROLLER, 0.5f, -1f, 0f, 0f, 0f, 0.25f);
    game.pause().resume();

    // As the engine: the store, then ads and analytics if the age check passed
    store("init");
    store("addSku", "coins_100");
    store("addSku", "no_ads");
    store("refreshSkus");
    store("purchase", "no_ads");
    idle();
    billing.answerBuyScreen(game.get()); // the Play Store's buy screen: not paid
    idle();
    if (VeltenoHelpers.hasCoppaPassed()) {
      VeltenoHelpers.showBannerAd();
      idle();
      System.out.println("banner showing: " + VeltenoHelpers.isBannerAdShowing());
      VeltenoHelpers.hideBannerAd();
      idle();
      System.out.println("banner showing: " + VeltenoHelpers.isBannerAdShowing());
      System.out.println("interstitial 0 ready: " + VeltenoHelpers.isInterstitialReady(0));
      VeltenoHelpers.showInterstitial(0);
      VeltenoHelpers.flurryAddParam("level", "3");
      VeltenoHelpers.flurryAddParam("score", "1200");
      VeltenoHelpers.flurryLogEventWithParams("level_complete");
      idle();
    }
    System.out.println("age check passed: " + VeltenoHelpers.hasCoppaPassed()
        + ", billing supported: " + game.get().iapReady);
    game.get().finish();
    game.pause().stop().destroy();
    printReceived(billing);

    System.out.println();
    resetRecords();
    billing.received.clear();
    ActivityController<PixelboostActivity> second = startGame().visible();
    waitForFrames(0);
    System.out.println("second start: terms dialog opened: "
        + (shadowOf(second.get()).getNextStartedActivity() != null)
        + ", age check passed: " + VeltenoHelpers.hasCoppaPassed()
        + ", billing supported: " + second.get().iapReady);
    second.pause().stop().destroy();
    printReceived(billing);
  }

  private static void printReceived(PlayStoreBilling billing) {
    print("engine", ShadowPixelboostLib.received);
    print("engine's GL view (" + ShadowPixelboostLib.frames.get() + " frames drawn)", ShadowPixelboostLib.surface);
    print("ads (Rentavik)", Rentavik.received);
    print("analytics (Flurry)", FlurryAgent.received);
    print("billing (Play Store)", billing.received);
  }

  private static void print(String who, List<String> received) {
    System.out.println("== " + who + " received:");
    for (String line : received) {
      System.out.println("  " + line);
    }
  }

  /** Clears what the stand-ins recorded and the engine's product table. */
  public static void resetRecords() {
    ShadowPixelboostLib.received.clear();
    ShadowPixelboostLib.surface.clear();
    ShadowPixelboostLib.frames.set(0);
    ShadowGoogleHelpers.consumables.clear();
    ShadowGoogleHelpers.purchasables.clear();
    Rentavik.received.clear();
    FlurryAgent.received.clear();
  }

  public static ActivityController<PixelboostActivity> startGame() {
    ActivityController<PixelboostActivity> game = Robolectric.buildActivity(PixelboostActivity.class).create().start().resume();
    idle();
    return game;
  }

  /**
   * Opens the terms dialog the game started (null if it started none), types the age into its
   * field and taps accept.
   */
  public static TermsDialogActivity answerTermsDialog(Activity game, String age) {
    Intent intent = shadowOf(game).getNextStartedActivity();
    if (intent == null) {
      return null;
    }
    TermsDialogActivity dialog = Robolectric.buildActivity(TermsDialogActivity.class, intent).setup().get();
    ((EditText) dialog.findViewById(R.id.velteno_ageField)).setText(age);
    dialog.findViewById(R.id.velteno_acceptButton).performClick();
    idle();
    return dialog;
  }

  /** Presses and releases a key of the controller with this input device id. */
  public static void pressKey(Activity game, int deviceId, int keyCode) {
    game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, deviceId, 0));
    game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, deviceId, 0));
  }

  /** Moves the controller's sticks and triggers: values for X, Y, Z, RZ, LTRIGGER, RTRIGGER. */
  public static void moveSticks(Activity game, int deviceId, float... values) {
    int[] axes = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER};
    MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    for (int i = 0; i < axes.length; i++) {
      coords.setAxisValue(axes[i], values[i]);
    }
    game.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
        new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {coords},
        0, 0, 1f, 1f, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0));
  }

  /** Waits, 10 s at most, until the engine's GL view has drawn more than the given frames. */
  public static boolean waitForFrames(int moreThan) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (ShadowPixelboostLib.frames.get() <= moreThan && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    return ShadowPixelboostLib.frames.get() > moreThan;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Calls one of GoogleHelpers' package-private statics, as the engine does over JNI. */
  static void store(String method, String... args) throws Exception {
    Class<?>[] types = new Class<?>[args.length];
    Arrays.fill(types, String.class);
    Method helper = GoogleHelpers.class.getDeclaredMethod(method, types);
    helper.setAccessible(true);
    helper.invoke(null, (Object[]) args);
  }
}
