package com.prineren.pixelboost;

/**
 * The native engine's entry points. Rendering calls come on the GL thread (PixelboostView's
 * renderer), input and lifecycle calls on the UI thread.
 */
public class PixelboostLib {
	static {
		System.loadLibrary("pixelboost");
	}

	public static native void onSurfaceCreated();
	public static native void onSurfaceChanged(int width, int height);
	public static native void onDrawFrame();

	public static native void onTouchDown(int touchId, float x, float y);
	public static native void onTouchMove(int touchId, float x, float y);
	public static native void onTouchUp(int touchId, float x, float y);

	public static native void onPause(boolean isFinishing);
	public static native void onResume();

	public static native void onMenuButton();
	public static native void onBackButton();
	public static native void onJoystickButtonDown(int player, int button);
	public static native void onJoystickButtonUp(int player, int button);
	public static native void onJoystickAxis(int player, int stick, int axis, float value);
}
