package com.velteno.host;

import com.prineren.pixelboost.GoogleHelpers;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's store callbacks (GoogleHelpers' natives) under Robolectric:
 * records them with ShadowPixelboostLib's, and answers from the engine's product table, which
 * the run or test fills.
 */
@Implements(value = GoogleHelpers.class, isInAndroidSdk = false)
public class ShadowGoogleHelpers {
  public static final Set<String> consumables = new HashSet<String>();
  public static final Set<String> purchasables = new HashSet<String>();

  @Implementation
  protected static void onProductReceived(String sku, String price) {
    ShadowPixelboostLib.record("onProductReceived", sku, price);
  }

  @Implementation
  protected static void onProductPurchaseFailed(String sku) {
    ShadowPixelboostLib.record("onProductPurchaseFailed", sku);
  }

  @Implementation
  protected static boolean onProductPurchased(String sku) {
    ShadowPixelboostLib.record("onProductPurchased", sku);
    return true;
  }

  @Implementation
  protected static boolean onIsConsumable(String sku) {
    return consumables.contains(sku);
  }

  @Implementation
  protected static boolean onIsPurchasable(String sku) {
    return purchasables.contains(sku);
  }
}
