/*
 * Connects the native game code to the in-app billing service held by the main activity. Each
 * store operation (price lookup, restoring owned purchases, starting a purchase, consuming a
 * consumable) is wrapped in a Runnable and posted to the activity's mStoreHandler, so it runs on
 * that handler's thread rather than the caller's. Results go back to native code through the
 * static native callbacks. onIsConsumable and onIsPurchasable let native code decide how a
 * purchase is finished. init must run before addSku, and refreshSkus sends the collected list and
 * then queues refreshPurchases.
 */
package com.prineren.pixelboost;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class GoogleHelpers {
	/**
	 * Product identifiers sent together by refreshSkus; null until init runs, so addSku before
	 * init throws NullPointerException.
	 */
	static ArrayList<String> skuList;
	
	/**
	 * Reflects the activity's asynchronous billing-helper setup: false until that callback runs,
	 * and stays false if setup failed.
	 */
	static boolean isBillingSupported() {
		return PixelboostHelpers.mainActivity.iapReady;
	}

	static void init() {
		skuList = new ArrayList<String>();
	}
	
	static void addSku(String identifier) {
		skuList.add(identifier);
	}
	
	/**
	 * Callbacks implemented in the native library; the activity also calls onProductPurchaseFailed
	 * directly when a purchase flow returns without usable data.
	 */
	static native void onProductReceived(final String sku, final String price);
	static native void onProductPurchaseFailed(final String sku);
	static native boolean onProductPurchased(final String sku);
	
	/**
	 * Native queries that choose the path in handlePurchase: consumable purchases are consumed
	 * first, and only while still purchasable.
	 */
	static native boolean onIsConsumable(final String sku);
	static native boolean onIsPurchasable(final String sku);
	
	/**
	 * Non-consumables are reported as purchased at once. Consumables are consumed through billing
	 * API version 3 only if native code still reports them purchasable, and are reported failed
	 * otherwise. Any exception, for example mService still null before the service connects, is
	 * reported as a failure for that sku.
	 */
	static void handlePurchase(final String sku, final String token) {
		
		Runnable r = new Runnable() {
			public void run() {
				try {
					if (onIsConsumable(sku)) {
						Log.d("pb.store", "Purchase (" + sku + ") is consumable");
						if (onIsPurchasable(sku)) {
							// Consume the transaction
							Log.d("pb.store", "Attempting to consume purchase (" + sku + ")");
							int response = PixelboostHelpers.mainActivity.mService.consumePurchase(3, PixelboostHelpers.mainActivity.getPackageName(), token);
							// Only response code 0 (success) grants the item; any other code
							// leaves the purchase unconsumed and reports failure.
							if (response == 0) {
								Log.d("pb.store", "Purchase consumed (" + sku + ")");
								onProductPurchased(sku);
							} else {
								onProductPurchaseFailed(sku);
								Log.d("pb.store", "Unable to consume purchase (" + sku + ")");
							}
						} else {
							onProductPurchaseFailed(sku);
						}
					} else {
						Log.d("pb.store", "Purchase of (" + sku + ") is non-consumable");
						onProductPurchased(sku);
					}
				} catch (Exception e) {
					onProductPurchaseFailed(sku);
				}
			}
		};
		PixelboostHelpers.mainActivity.mStoreHandler.post(r);
	}
	
	/**
	 * Asks for owned "inapp" purchases with a null continuation token, so only the first page of
	 * results is read.
	 */
	static void refreshPurchases() {
		Runnable r = new Runnable() {
			public void run() {
				Log.d("pb.store", "Begin refresh purchases");
				try {
					Bundle purchases = PixelboostHelpers.mainActivity.mService.getPurchases(3, PixelboostHelpers.mainActivity.getPackageName(), "inapp", null);
					int response = purchases.getInt("RESPONSE_CODE");
			       	if (response == 0) {
			       		Log.d("pb.store", "Got purchases response");
			       		ArrayList<String> responseList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			       		for (String purchaseData : responseList) {
			       			JSONObject jo = new JSONObject(purchaseData);
			       			String sku = jo.getString("productId");
			       			String token = jo.getString("purchaseToken");
			       			Log.d("pb.store", "Handling purchase (" + sku + ")");
			       			// handlePurchase posts its own runnable, so every consume step runs
			       			// after this loop has finished.
			       			handlePurchase(sku, token);
			       		}
			       	}
				} catch (Exception e) {}
				Log.d("pb.store", "End refresh purchases");
			}
		};
		PixelboostHelpers.mainActivity.mStoreHandler.post(r);
	}
	
	/**
	 * Queries details for every identifier in skuList and passes each returned productId with its
	 * formatted price string to native code.
	 */
	static void refreshSkus() {
		Runnable r = new Runnable() {
			public void run() {
				try {
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					
					Bundle skuDetails = PixelboostHelpers.mainActivity.mService.getSkuDetails(3, PixelboostHelpers.mainActivity.getPackageName(), "inapp", querySkus);
					   
					int response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) {
					   ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					   
					   for (String thisResponse : responseList) {
					       JSONObject object = new JSONObject(thisResponse);
					       String sku = object.getString("productId");
					       String price = object.getString("price");
					       
					       onProductReceived(sku, price);
					    }
					}
					// Runs even when the details query returned a non-zero code, but is skipped if
					// an exception was thrown above.
					refreshPurchases();
				} catch (Exception e) {
	
				}
			}
		};
		PixelboostHelpers.mainActivity.mStoreHandler.post(r);
	}
	
	static void purchase(final String identifier) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					// An empty developer payload is passed, so the purchase data carries none for
					// later checks.
					Bundle buyIntentBundle = PixelboostHelpers.mainActivity.mService.getBuyIntent(3, PixelboostHelpers.mainActivity.getPackageName(), identifier, "inapp", "");
					int response = buyIntentBundle.getInt("RESPONSE_CODE");
					if (response == 0) {
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						// Request code 1001 must match the check in the activity's
						// onActivityResult, where the purchase result arrives.
						PixelboostHelpers.mainActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					} else {
						onProductPurchaseFailed(identifier);
					}
				} catch (Exception e) {	
					onProductPurchaseFailed(identifier);
				}
			}
		};
		PixelboostHelpers.mainActivity.mStoreHandler.post(r);
	}
}
