/*
 * Static helpers that read device and app facts from Android: display density, API level, build
 * identifiers, package name and version, tablet detection, orientation and screen size.
 * screenbounds stores the first measured size in a static field, and screenBoundsString reuses it,
 * so clearCacheData must be called to get a new measurement after the display changes. Package
 * lookups fall back to a default and log through OffersLog when the package manager cannot find
 * the app.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class DeviceUtils {

  /**
   * Sizes in density-independent pixels: isRunningOnTabletDevice requires the shorter side to
   * exceed 480 and the longer side to exceed 640.
   */
  private static final float MIN_TABLET_WIDTH_DIPS = 480;
  private static final float MIN_TABLET_HEIGHT_DIPS = 640;

  /**
   * Shared by all callers whatever context they pass; null means screenbounds measures on its next
   * call.
   */
  private static RectF cachedScreenBounds = null;

  private static final boolean ENABLE_CACHING = true;

  private DeviceUtils() {
  }

  public static void clearCacheData() {
    cachedScreenBounds = null;
  }

  public static boolean UIInterfaceOrientationIsLandscape(int interfaceOrientation) {
    return interfaceOrientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  public static float contentScaleFactor(Context context) {
    return context.getResources().getDisplayMetrics().density;
  }

  public static boolean deviceSupportsWebP(Context context) {
    // Depends only on the API level being 14 or higher; the context is not read.
    return isRunningOnDeviceWithMinimumAPILevel(14);
  }

  public static String deviceUname(Context context) {
    // Produces text such as android;manufacturer=<manufacturer>;model=<model>;api=21 from the
    // Build fields.
    return "android" +
        ";manufacturer" + "=" + Build.MANUFACTURER +
        ";model" + "=" + Build.MODEL +
        ";api" + "=" + Build.VERSION.SDK_INT;
  }

  public static String getApplicationName(Context context) {
    PackageManager packageManager = context.getPackageManager();
    ApplicationInfo applicationInfo = null;
    // Default result: the package name is returned unless the lookup succeeds and the application
    // info has a non-empty name.
    String applicationName = context.getPackageName();
    try {
      applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      if (applicationInfo.name != null && !applicationInfo.name.isEmpty()) {
        applicationName = applicationInfo.name;
      }
    } catch (final NameNotFoundException e) {
      OffersLog.e("Offers", "Unable to get app name from package - " + e.getLocalizedMessage());
    }

    return applicationName;
  }

  public static String getApplicationVersion(Context context) {
    PackageManager manager = context.getPackageManager();
    // Stays null when the package is not found, so callers must handle a null version.
    String appVersion = null;
    PackageInfo info = null;
    try {
      info = manager.getPackageInfo(
          context.getPackageName(), 0);

      appVersion = info.versionName;
    } catch (NameNotFoundException e) {
      OffersLog.e("Offers", "Unable to get app version from package - " + e.getLocalizedMessage());
    }

    return appVersion;
  }

  public static Boolean isRetinaDisplay(Context context) {
    // True only for a density of 2.0 within 0.001; densities such as 1.5 or 3.0 give false.
    return (Math.abs(contentScaleFactor(context) - 2.0f) < 0.001f);
  }

  // Check if the device is running API Level *min_api_level* or higher
  public static boolean isRunningOnDeviceWithMinimumAPILevel(int min_api_level) {
    return (android.os.Build.VERSION.SDK_INT >= min_api_level);
  }

  public static Boolean isRunningOnTabletDevice(Context context) {

    final DisplayMetrics dm = context.getResources().getDisplayMetrics();
    float fDensityScaleFactor = dm.density;
    // Clamping to 0.5 keeps the pixel-to-dip division below from dividing by zero or by a tiny
    // density.
    if (fDensityScaleFactor < 0.5f) {
      fDensityScaleFactor = 0.5f;
    }

    // Example: 1200x1920 pixels at density 2.0 gives 600x960 dips, which is portrait with 600 >
    // 480 and 960 > 640, so the result is TRUE.
    final float res_width = dm.widthPixels / fDensityScaleFactor;
    final float res_height = dm.heightPixels / fDensityScaleFactor;

    Boolean isTablet = Boolean.FALSE;
    if (res_width > res_height) {
      // landscape
      if (res_width > MIN_TABLET_HEIGHT_DIPS && res_height > MIN_TABLET_WIDTH_DIPS) {
        isTablet = Boolean.TRUE;
      }
    } else {
      // portrait
      if (res_width > MIN_TABLET_WIDTH_DIPS && res_height > MIN_TABLET_HEIGHT_DIPS) {
        isTablet = Boolean.TRUE;
      }
    }

    return isTablet;
  }

  public static String screenBoundsString(Context context) {
    RectF screenBounds = screenbounds(context);
    // Truncates the float size to ints, so bounds of 1080.0 by 1920.0 give "1080x1920".
    Integer x = (int) screenBounds.width();
    Integer y = (int) screenBounds.height();
    return x + "x" + y;
  }

  public static int screenOrientation(Context context) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // Reads only the display rotation: 90 or 270 degrees count as landscape, 0 or 180 as portrait,
    // whatever the device's natural orientation is.
    return display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270 ?
        Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
  }

  public static RectF screenbounds(Context context) {
    // ENABLE_CACHING is constant true, so once measured, the cached rect is returned even for a
    // different context.
    if (ENABLE_CACHING && cachedScreenBounds != null) {
      return cachedScreenBounds;
    } else {
      Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      Point size = new Point();
      // Display.getSize exists from API 13 onward; older devices use the width and height getters
      // instead.
      if (isRunningOnDeviceWithMinimumAPILevel(13)) {
        display.getSize(size);
      } else {
        size.x = display.getWidth();
        size.y = display.getHeight();
      }
      float deviceHeight = size.y;
      float deviceWidth = size.x;
      // The origin is always 0,0, so the rect carries only the display size.
      cachedScreenBounds = new RectF(0, 0, deviceWidth, deviceHeight);
      return cachedScreenBounds;
    }
  }
}
