package com.velteno.offersunityplugin;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionFactory;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Bridges Unity to the Offers library: Unity calls the public methods, and session callbacks are
 * forwarded to registered Unity objects through UnitySendMessage.
 */
public class OffersUnity implements OfferSessionListener {

	private static final String LOG_TAG = "OffersUnity";
	private static final boolean ENABLE_NATIVE_LOGGING = false;

	private OfferSession.OffersFrameInterval frameInterval;
	private OfferSession.OffersUpdateMethod updateMethod;
	private OfferSession.OffersCorner cornerToDisplayFrom;
	private OfferSession.StoreType storeType;
	private String theme = "universal";
	private String resourcePackageName = null;
	private HashMap callbacksArray[];
	/**
	 * Static, so one session is shared by every instance and by the static lifecycle forwarders.
	 */
	private static OfferSession mOfferSession;
	private Activity mActivity;

	/**
	 * Called from Unity to construct a new Offers module object.
	 * 
	 * @param currentActivity The activity that is passed back from the Unity framework
	 */
	public OffersUnity(Activity currentActivity) {
		// Common public API logging
		OffersLog.publicAPI(LOG_TAG, "Constructor called with currentActivity = " + currentActivity);

		this.mActivity = currentActivity;

		// Initialise the hashmap
		this.callbacksArray = new HashMap[5];
		// Each callback slot up to OFFERS_CALLBACK_LAST_ITEM gets an empty map, so a lookup before
		// registration finds no object name and sends nothing.
		for (int i = 0; i < OffersCallbackIdentifier.OFFERS_CALLBACK_LAST_ITEM.ordinal(); i++) {
			this.callbacksArray[i] = new HashMap();
		}
	}

	/**
	 * Lifecycle forwarders do nothing before a session exists or after it is closed, and failures
	 * are logged rather than thrown back to the caller.
	 */
	public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
		OffersLog.publicAPI(LOG_TAG, "onConfigurationChanged");

		if (mOfferSession != null) {
			try {
				mOfferSession.onConfigurationChanged(activity, newConfig);
			} catch (Throwable e) {
				OffersLog.e(LOG_TAG, "Failed to call onConfigurationChanged");
				e.printStackTrace();
			}
		}
	}

	public static void onPause() {
		OffersLog.publicAPI(LOG_TAG, "onPause");

		if (mOfferSession != null) {
			try {
				mOfferSession.onPause();
			} catch (Throwable e) {
				OffersLog.e(LOG_TAG, "Failed to call onPause");
				e.printStackTrace();
			}
		}
	}

	public static void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
		OffersLog.publicAPI(LOG_TAG, "onRestoreInstanceState");

		if (mOfferSession != null) {
			try {
				mOfferSession.onRestoreInstanceState(activity, savedInstanceState);
			} catch (Throwable e) {
				OffersLog.e(LOG_TAG, "Failed to call onRestoreInstanceState");
				e.printStackTrace();
			}
		}
	}

	public static void onResume() {
		OffersLog.publicAPI(LOG_TAG, "onResume");

		if (mOfferSession != null) {
			try {
				mOfferSession.onResume();
			} catch (Throwable e) {
				OffersLog.e(LOG_TAG, "Failed to call onResume");
				e.printStackTrace();
			}
		}
	}

	public static void onSaveInstanceState(Activity activity, Bundle outState) {
		OffersLog.publicAPI(LOG_TAG, "onSaveInstanceState");

		if (mOfferSession != null) {
			try {
				mOfferSession.onSaveInstanceState(activity, outState);
			} catch (Throwable e) {
				OffersLog.e(LOG_TAG, "Failed to call onSaveInstanceState");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Activate the Offers UI.
	 */
	void activateOffersUI() {
		OffersLog.d(LOG_TAG, "activateOffersUI", false);

		// Uses the corner and frame interval stored by activateOffersUIOnUIThread, and does
		// nothing until the session is initialised.
		if (mOfferSession != null) {
			try {
				mOfferSession.activateUIOverActivity(mActivity, cornerToDisplayFrom, frameInterval);
			} catch (Throwable e) {
				OffersLog.e(LOG_TAG, "Failed to activate Offers UI");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Activate the Offers UI.
	 */
	public void activateOffersUIOnUIThread(int requestedCorner, int requestedFrameInterval) {
		OffersLog.publicAPI(LOG_TAG, "activateOffersUIOnUIThread");

		// The ints are enum ordinals, and an out-of-range value throws here on the calling thread
		// before anything is posted.
		cornerToDisplayFrom = OfferSession.OffersCorner.values()[requestedCorner];
		frameInterval = OfferSession.OffersFrameInterval.values()[requestedFrameInterval];

		// runOnUiThread keeps call order, so an initialisation requested earlier from the same
		// thread runs before this.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activateOffersUI();
			}
		});
	}

	/**
	 * Close the Offers session.
	 * 
	 * This must be called from the UI thread.
	 */
	void closeOffersSession() {
		OffersLog.d(LOG_TAG, "closeOffersSession", false);
		try {
			if (mOfferSession != null) {
				// The reference is cleared only after closeSession returns, so if it throws the
				// session is kept.
				mOfferSession.closeSession();
				mOfferSession = null;
			}
		} catch (Throwable e) {
			OffersLog.e(LOG_TAG, "Failed to close offers session");
		}
	}

	/**
	 * Close the Offers session.
	 */
	public void closeOffersSessionOnUIThread() {
		OffersLog.publicAPI(LOG_TAG, "closeOffersSessionOnUIThread");

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				closeOffersSession();
			}
		});
	}

	/**
	 * Deactivate the Offers UI.
	 */
	void deactivateOffersUI() {
		OffersLog.d(LOG_TAG, "deactivateOffersUI", false);

		if (mOfferSession != null) {
			try {
				mOfferSession.deactivateUI();
			} catch (Throwable e) {
				OffersLog.e(LOG_TAG, "Failed to deactivate Offers UI");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deactivate the Offers UI.
	 */
	public void deactivateOffersUIOnUIThread() {
		OffersLog.publicAPI(LOG_TAG, "deactivateOffersUIOnUIThread");

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				deactivateOffersUI();
			}
		});
	}

	/**
	 * Initialise the Offers Session.
	 */
	void initialiseOffersSession() {
		OffersLog.d(LOG_TAG, "initialiseOffersSession", false);

		try {
			// A session that already exists is reused, keeping its original listener, theme and
			// store type.
			if (mOfferSession == null) {
				mOfferSession = OfferSessionFactory.getInstance(this, theme, storeType, mActivity.getApplicationContext());
			}
		} catch (Throwable e) {
			OffersLog.e(LOG_TAG, "Failed to initialise terms session");
		}
	}

	/**
	 * Initialise the Offers session.
	 * 
	 * @param theme			The theme that the Offers UI should use
	 * @param store			The mobile store that the Offers UI should operate against
	 */
	public void initialiseOffersSessionOnUIThread(String theme, int store) {
		OffersLog.publicAPI(LOG_TAG, "initialiseOffersSessionOnUIThread");

		this.theme = theme;
		// store is an enum ordinal, and theme and store are saved before posting so the UI-thread
		// task reads them.
		this.storeType = OfferSession.StoreType.values()[store];

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initialiseOffersSession();
			}
		});
	}

	/**
	 * Called when the UI is closed.
	 */
	@Override
	public void offersClosed() {
		OffersLog.i(LOG_TAG, "offersClosed", false);

		// Callbacks notify Unity only when an object was registered for this identifier, and the
		// message body is always empty.
		int callId = OffersCallbackIdentifier.OFFERSCLOSED.ordinal();
		HashMap callbackDetails = this.callbacksArray[callId];
		String objectName = (String) callbackDetails.get("object");
		if (objectName != null && objectName.length() > 0) {
			this.sendMessageViaUnity("", objectName, (String) callbackDetails.get("method"));
		}
	}

	/**
	 * Called when the Offers session is released.
	 */
	@Override
	public void offersReleased() {
		OffersLog.i(LOG_TAG, "offersReleased", false);

		int callId = OffersCallbackIdentifier.OFFERSRELEASED.ordinal();
		HashMap callbackDetails = this.callbacksArray[callId];
		String objectName = (String) callbackDetails.get("object");
		if (objectName != null && objectName.length() > 0) {
			this.sendMessageViaUnity("", objectName, (String) callbackDetails.get("method"));
		}
	}

	/**
	 * Called when the UI is paused.
	 */
	@Override
	public void pauseDrawing() {
		OffersLog.i(LOG_TAG, "pauseDrawing", false);

		int callId = OffersCallbackIdentifier.PAUSEDRAWING.ordinal();
		HashMap callbackDetails = this.callbacksArray[callId];
		String objectName = (String) callbackDetails.get("object");
		if (objectName != null && objectName.length() > 0) {
			this.sendMessageViaUnity("", objectName, (String) callbackDetails.get("method"));
		}
	}

	/**
	 * Registers for an Offers notification.
	 *
	 * @param id			The id of the notification
	 * @param obj			The object in the application which will receive the notification
	 * @param method   		The method in the object to call on notification
	 */
	void registerForOffersNotification(int id, String obj, String method) {
		OffersLog.d(LOG_TAG, "registerForOffersNotification", false);
		OffersLog.d(LOG_TAG, "id = " + id);
		OffersLog.d(LOG_TAG, "obj = " + obj);
		OffersLog.d(LOG_TAG, "method = " + method);

		// Identifiers outside 0 to OFFERS_CALLBACK_LAST_ITEM minus one are ignored, and
		// registering again replaces the previous object and method.
		if (id >= 0 && id < OffersCallbackIdentifier.OFFERS_CALLBACK_LAST_ITEM.ordinal()) {
			HashMap<String, String> callbackDetails = new HashMap<String, String>(2);
			callbackDetails.put("object", obj);
			callbackDetails.put("method", method);

			this.callbacksArray[id] = callbackDetails;
		} else {
			OffersLog.d(LOG_TAG, "Identifier not valid");
		}
	}

	/**
	 * Called when the UI is resumed.
	 */
	@Override
	public void restartDrawing() {
		OffersLog.i(LOG_TAG, "restartDrawing", false);

		int callId = OffersCallbackIdentifier.RESTARTDRAWING.ordinal();
		HashMap callbackDetails = this.callbacksArray[callId];
		String objectName = (String) callbackDetails.get("object");
		if (objectName != null && objectName.length() > 0) {
			this.sendMessageViaUnity("",objectName,(String)callbackDetails.get("method"));
		}
	}

	/**
	 * Send a message to a Unity method.
	 * 
	 * @param contents   the string that should be sent to Unity
	 * @param objectName the name of the listening object in the Unity application
	 * @param methodName the name of the method to use for sending the message
	 */
	void sendMessageViaUnity(String contents, String objectName, String methodName) {
		if (contents == null) {
			contents = "";
		}

		try {
			// Unity is reached through reflection, so this class loads without the Unity player on
			// the classpath; the null receiver invokes the static method.
			Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
			Method m = c.getMethod("UnitySendMessage", String.class,
					String.class, String.class);
			OffersLog.d(LOG_TAG, "Sending message " + contents + " to "
					+ objectName + " via " + methodName, true);
			m.invoke(null, objectName, methodName, contents);
		} catch (Throwable e) {
			OffersLog.e(LOG_TAG, "Failed to send message to Unity");
			e.printStackTrace();
		}
	}

	/**
	 * Sets the Offers frame interval.
	 */
	void setFrameInterval() {
		// Only logs; the interval stored by setFrameIntervalOnUIThread is used by the next
		// activateOffersUI.
		OffersLog.d(LOG_TAG, "setFrameInterval", false);
	}

	/**
	 * Sets the Offers frame interval.
	 * 
	 * @param requestedInterval The frame interval to set for the Offers module.
	 */
	public void setFrameIntervalOnUIThread(int requestedInterval) {
		OffersLog.publicAPI(LOG_TAG, "setFrameIntervalOnUIThread");

		frameInterval = OfferSession.OffersFrameInterval.values()[requestedInterval];

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setFrameInterval();
			}
		});
	}

	/**
	 * Sets the Offers update method.
	 */
	void setUpdateMethod() {
		OffersLog.d(LOG_TAG, "setUpdateMethod", false);
	}

	/**
	 * Sets the Offers update method.
	 * 
	 * @param requestedMethod  The update method to set for the Offers module.
	 */
	public void setUpdateMethodOnUIThread(int requestedMethod) {
		OffersLog.publicAPI(LOG_TAG, "setUpdateMethodOnUIThread");

		updateMethod = OfferSession.OffersUpdateMethod.values()[requestedMethod];

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setUpdateMethod();
			}
		});
	}
}
