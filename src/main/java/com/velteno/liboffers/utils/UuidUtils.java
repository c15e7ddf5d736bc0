/*
 * Supplies device identifiers: the Google Play Services advertising ID, which is withheld when the
 * user limits ad tracking, and a random UUID kept for the life of the instance. UuidUtils_ keeps a
 * single instance, so the UUID is shared by all callers.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.api.Scope;

import java.util.Date;
import java.util.UUID;

@EBean(scope = Scope.Singleton)
public class UuidUtils {

  public static final String LOG_TAG = "Offers";
  String idfa;
  String uuid;

  /**
   * 720 days in milliseconds: 720 × 24 × 60 × 60 × 1000 = 62,208,000,000; the long literals keep
   * the product from overflowing int.
   */
  public static Long DEFAULT_UUID_CACHE_EXPIRATION_TIME_MILLIS = 720L * 1000L * 60L * 60L * 24L;

  @RootContext
  Context context;

  public String advertisingIdentifier() {
    // Queries Play Services on each call; getAdvertisingIdInfo blocks, and it throws when called
    // on the main thread, which ends in a null result.
    cacheAdvertisingIdentifier();
    return idfa;
  }
  public void cacheAdvertisingIdentifier() {
    // Reset first so a failed lookup or limited tracking leaves null, not an earlier ID.
    idfa = null;
    AdvertisingIdClient.Info adInfo = null;
    try {
      adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
    } catch (Throwable e) {
      Log.w(LOG_TAG, "Failed to obtain advertiser id from Google Play Services: " + e);
    }
    if (adInfo != null) {
      if (!adInfo.isLimitAdTrackingEnabled()) {
        idfa = adInfo.getId();
        Log.d(LOG_TAG, "Advertising id: " + idfa);
      } else {
        Log.d(LOG_TAG, "Advertising id disabled");
      }
    }
  }

  public Date defaultUUIDExpiryDate() {
    Date expiryDate = new Date();
    expiryDate.setTime(expiryDate.getTime() + DEFAULT_UUID_CACHE_EXPIRATION_TIME_MILLIS);
    return expiryDate;
  }

  public String generateUuid() {
    // Created on the first call, then returned unchanged on later calls.
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
    }
    return uuid;
  }
}
