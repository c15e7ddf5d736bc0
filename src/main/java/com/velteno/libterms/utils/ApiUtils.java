package com.velteno.libterms.utils;

import android.os.Build;

public class ApiUtils {

	/**
	 * @param apiLevel Android API Level to compare with
	 * @return true if the device is running on an API compatible to level specified in {@code apiLevel}
	 */
	public static boolean isRunningOnDeviceWithMinimumAPILevel(int apiLevel) {
		// True also when the device level equals apiLevel exactly.
		return Build.VERSION.SDK_INT >= apiLevel;
	}
}
