package com.prineren.pixelboost;

/**
 * Lets the engine's Java helpers (GoogleHelpers, VeltenoHelpers), which are called from native
 * code without a context, reach the running activity.
 */
public class PixelboostHelpers {
	public static PixelboostActivity mainActivity;
}
