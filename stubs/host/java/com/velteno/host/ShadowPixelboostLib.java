package com.velteno.host;

import com.prineren.pixelboost.PixelboostLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine (JNI library "pixelboost") under Robolectric: PixelboostLib's
 * natives record what the engine receives; its static initializer is replaced, so no library
 * is loaded. Frames are only counted.
 */
@Implements(value = PixelboostLib.class, isInAndroidSdk = false)
public class ShadowPixelboostLib {
  /** What the engine received, in order, e.g. "onJoystickButtonDown(0, 11)". */
  public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
  /** The GL thread's surface calls, apart: they come at their own time. Frames are only counted. */
  public static final List<String> surface = Collections.synchronizedList(new ArrayList<String>());
  public static final AtomicInteger frames = new AtomicInteger();

  static void record(String method, Object... args) {
    StringBuilder call = new StringBuilder(method).append('(');
    for (int i = 0; i < args.length; i++) {
      call.append(i == 0 ? "" : ", ").append(args[i]);
    }
    received.add(call.append(')').toString());
  }

  @Implementation
  protected static void __staticInitializer__() {
  }

  @Implementation
  protected static void onSurfaceCreated() {
    surface.add("onSurfaceCreated()");
  }

  @Implementation
  protected static void onSurfaceChanged(int width, int height) {
    surface.add("onSurfaceChanged(" + width + ", " + height + ")");
  }

  @Implementation
  protected static void onDrawFrame() {
    frames.incrementAndGet();
  }

  @Implementation
  protected static void onTouchDown(int touchId, float x, float y) {
    record("onTouchDown", touchId, x, y);
  }

  @Implementation
  protected static void onTouchMove(int touchId, float x, float y) {
    record("onTouchMove", touchId, x, y);
  }

  @Implementation
  protected static void onTouchUp(int touchId, float x, float y) {
    record("onTouchUp", touchId, x, y);
  }

  @Implementation
  protected static void onPause(boolean isFinishing) {
    record("onPause", isFinishing);
  }

  @Implementation
  protected static void onResume() {
    record("onResume");
  }

  @Implementation
  protected static void onMenuButton() {
    record("onMenuButton");
  }

  @Implementation
  protected static void onBackButton() {
    record("onBackButton");
  }

  @Implementation
  protected static void onJoystickButtonDown(int player, int button) {
    record("onJoystickButtonDown", player, button);
  }

  @Implementation
  protected static void onJoystickButtonUp(int player, int button) {
    record("onJoystickButtonUp", player, button);
  }

  @Implementation
  protected static void onJoystickAxis(int player, int stick, int axis, float value) {
    record("onJoystickAxis", player, stick, axis, value);
  }
}
