package com.velteno.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the Play Store's in-app billing service (API 3), registered for the billing bind
 * intent. Answers unpaid: nothing is owned unless a test calls own(), and its buy screen answers
 * unpaid unless a test calls payNextPurchase(). Product details and buy screens only for products
 * in its catalogue. Records each request.
 */
public class PlayStoreBilling extends IInAppBillingService.Stub {
  public static final Intent BIND =
      new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

  /** sku -> price of the products on sale. */
  public final Map<String, String> catalogue = new LinkedHashMap<String, String>();
  /** purchase token -> sku of the owned items. */
  private final Map<String, String> owned = new LinkedHashMap<String, String>();
  public final List<String> received = new ArrayList<String>();
  /** Set only by a test's own call: the purchase token the next buy screen is paid with. */
  private String paidToken;

  public PlayStoreBilling register() {
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        BIND, new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this);
    return this;
  }

  /** A test's own call: the user owns sku, bought with this purchase token. */
  public void own(String sku, String token) {
    owned.put(token, sku);
  }

  /** A test's own call: the user pays on the next buy screen, with this purchase token. */
  public void payNextPurchase(String token) {
    paidToken = token;
  }

  /**
   * The buy screen answers the game's last intent-sender request, as Android hands a result back
   * to the activity that asked: unpaid (the user backs out) unless a test paid for it.
   */
  public void answerBuyScreen(Activity game) {
    ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
    Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    if (screen.filterEquals(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())) {
      shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the screen closes
    }
    String sku = screen.getStringExtra("sku");
    Intent answer = new Intent();
    if (paidToken == null) {
      received.add("buy screen(" + sku + ") -> not paid");
      shadowOf(game).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, answer.putExtra("RESPONSE_CODE", 1));
      return;
    }
    owned.put(paidToken, sku);
    received.add("buy screen(" + sku + ") -> paid, token " + paidToken);
    answer.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json("productId", sku, "purchaseToken", paidToken));
    paidToken = null;
    shadowOf(game).callOnActivityResult(request.requestCode, Activity.RESULT_OK, answer);
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    int response = apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    received.add("isBillingSupported(" + apiVersion + ", " + type + ") -> " + response);
    return response;
  }

  @Override
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    ArrayList<String> details = new ArrayList<String>();
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
      if (catalogue.containsKey(sku)) {
        details.add(json("productId", sku, "type", type, "price", catalogue.get(sku)));
      }
    }
    received.add("getSkuDetails(" + skusBundle.getStringArrayList("ITEM_ID_LIST") + ") -> " + details.size() + " details");
    Bundle reply = new Bundle();
    reply.putInt("RESPONSE_CODE", 0);
    reply.putStringArrayList("DETAILS_LIST", details);
    return reply;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    // A product on sale gets the buy screen, any other ITEM_UNAVAILABLE
    int response = catalogue.containsKey(sku) ? 0 : 4;
    received.add("getBuyIntent(" + sku + ") -> " + response);
    Bundle reply = new Bundle();
    reply.putInt("RESPONSE_CODE", response);
    if (response == 0) {
      Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
      reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    return reply;
  }

  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    ArrayList<String> items = new ArrayList<String>();
    ArrayList<String> data = new ArrayList<String>();
    for (Map.Entry<String, String> purchase : owned.entrySet()) {
      items.add(purchase.getValue());
      data.add(json("productId", purchase.getValue(), "purchaseToken", purchase.getKey(), "packageName", packageName));
    }
    received.add("getPurchases -> " + items);
    Bundle reply = new Bundle();
    reply.putInt("RESPONSE_CODE", 0);
    reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
    reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    return reply;
  }

  @Override
  public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    // 8 = ITEM_NOT_OWNED
    int response = owned.remove(purchaseToken) != null ? 0 : 8;
    received.add("consumePurchase(" + purchaseToken + ") -> " + response);
    return response;
  }

  private static String json(String... keysAndValues) {
    JSONObject object = new JSONObject();
    try {
      for (int i = 0; i < keysAndValues.length; i += 2) {
        object.put(keysAndValues[i], keysAndValues[i + 1]);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return object.toString();
  }
}
