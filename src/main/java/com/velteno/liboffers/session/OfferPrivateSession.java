/*
 * Runs one offers session: init wires the download, analytics and activation helpers and a GUI
 * controller, listens for background layer broadcasts, purges expired cache entries and starts the
 * feed download. Download callbacks fill readyOffers as images arrive and record the feed's
 * config, logging the session start once. The GUI then asks, through the OfferGuiSession methods,
 * which offer to release next, in the feed's order minus those it has released. Lifecycle calls
 * pass to the GUI controller, with analytics flushed on pause; closeSession deactivates an active
 * UI, flushes events, drops its helpers and tells the listener last.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.http.OfferDownloadController;
import com.velteno.liboffers.http.OfferDownloadControllerImpl_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.telemetry.AnalyticsPostController;
import com.velteno.liboffers.telemetry.AnalyticsPostController_;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The session behind OfferSessionImpl: downloads the offers, keeps the ones that are ready for
 * display, and joins the GUI, the telemetry and the activation of offers.
 * <P>
 * Loaded by reflection through OfferPrivateSession_.getInstance_(Context).
 */
@EBean
public class OfferPrivateSession
    implements OfferGuiSession, OfferGUIControllerDelegate, OfferDownloadController.OfferDownloadControllerListener
{
    private static final String LOG_TAG = "OfferPrivateSession";

    /**
     * Both are injected by AndroidAnnotations: the context the bean was built with, and the Cache
     * bean.
     */
    @RootContext Context context;
    @Bean Cache cache;

    private OfferSessionListener listener;
    private String theme;
    private OfferSession.StoreType storeType;

    OfferDownloadController downloadController;
    private AnalyticsPostController analytics;
    private OfferActivationHandler activationHandler;
    private OfferGUIController guiController;
    private BroadcastReceiver backgroundLayerReceiver;
    /**
     * Held weakly so the session does not keep an activity alive; it starts empty, so
     * activity.get() is null before activateUIOverActivity.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    /**
     * Null until the first non-null config arrives while analytics is set; that null is what marks
     * the first config for logging the session start.
     */
    private OfferConfig offerConfig;
    /** The offers whose images are ready, by id, in the order they arrived */
    private final LinkedHashMap<String, Offer> readyOffers = new LinkedHashMap<String, Offer>();
    /**
     * Ids of offers whose bubbles have been released, filled by offerWasReleasedWithIndex; a
     * repeated release adds nothing.
     */
    private final Set<String> displayedOfferIds = new HashSet<String>();

    /**
     * Must run before the lifecycle and GUI methods, which dereference the helpers created here
     * without checking.
     */
    public void init(OfferSessionListener listener, String theme, OfferSession.StoreType storeType) {
        this.listener = listener;
        this.theme = theme;
        this.storeType = storeType;

        // The generated AndroidAnnotations factories supply the download, analytics and activation
        // beans for the same context.
        downloadController = OfferDownloadControllerImpl_.getInstance_(context);
        analytics = AnalyticsPostController_.getInstance_(context);
        activationHandler = OfferActivationHandlerImpl_.getInstance_(context);
        // The activation handler logs through the same poster the session uses for its GUI events.
        activationHandler.setAnalyticsPoster(analytics.getAnalyticsPoster());
        guiController = new OfferGUIController(this);

        backgroundLayerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // A missing extra counts as inactive, so drawing restarts.
                backgroundLayerActive(intent.getBooleanExtra("active", false));
            }
        };
        // Local broadcasts only reach receivers in this process; annotationsClosedown does the
        // matching unregister.
        LocalBroadcastManager.getInstance(context).registerReceiver(backgroundLayerReceiver, new IntentFilter("offerBackgroundLayerActive"));

        // Expired offer data and images are not served again
        cache.clearCacheOfAllItemsExpiringBefore(new Date());

        // Last, so the helpers and the GUI controller exist before the download controller's first
        // callback.
        downloadController.startDownload(offersServerUrl(), storeType, this);
    }

    /**
     * The offers server: the system property {@link Config#OFFERS_SERVER_PROPERTY} when set, else
     * the configured server.
     */
    private String offersServerUrl() {
        String url = System.getProperty(Config.OFFERS_SERVER_PROPERTY);
        // An empty property counts as unset.
        if (url != null && !url.isEmpty()) {
            return url;
        }
        // The configured value goes through URLDecoder; any exception there, such as an
        // unsupported charset name, returns OFFERS_SERVER_FALLBACK instead.
        try {
            return URLDecoder.decode(Config.OFFERS_SERVER, Config.DEFAULT_CHARSET);
        } catch (Exception e) {
            return Config.OFFERS_SERVER_FALLBACK;
        }
    }

    private void backgroundLayerActive(boolean active) {
        // Guards a broadcast that arrives after closeSession has cleared the listener.
        if (listener == null) {
            return;
        }
        if (active) {
            listener.pauseDrawing();
        } else {
            listener.restartDrawing();
        }
    }

    /**
     * Releases what init set up; safe to call more than once, and after a failed init.
     */
    public void annotationsClosedown() {
        if (backgroundLayerReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(backgroundLayerReceiver);
            backgroundLayerReceiver = null;
        }
        downloadController = null;
        activationHandler = null;
        guiController = null;
        // A fresh empty reference rather than null, so activity.get() can still be called and
        // returns null.
        activity = new WeakReference<Activity>(null);
    }

    public boolean isUIActive() {
        // False once closedown has cleared the controller, instead of failing.
        return guiController != null && guiController.isUIActive();
    }

    public void activateUIOverActivity(Activity activity, OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval howOften) {
        // Kept for the browser dialog in activateOfferWithIndex.
        this.activity = new WeakReference<Activity>(activity);
        // Set first so the controller already holds the requested rate when it activates the UI.
        guiController.setFrameInterval(howOften);
        // Passes the current config, which may still be the download controller's, and this
        // session as the GUI's OfferGuiSession.
        guiController.activateUIOverActivity(activity, getOfferConfig(), theme, corner, this, analytics.getOfferGuiTelemetryHandler());
        analytics.getAnalyticsPoster().logDiplayEventForGUI();
    }

    public void deactivateUI(boolean animated) {
        guiController.deactivateUI(animated);
        // The close is logged and reported to the listener as soon as the controller call returns,
        // however the controller deactivates.
        analytics.getAnalyticsPoster().logCloseEventForGUI();
        listener.offersClosed();
    }

    public void closeSession() {
        // An active UI is torn down without animation before the session's helpers are dropped.
        if (isUIActive()) {
            deactivateUI(false);
        }
        // Flushed here while analytics is still set; it is nulled a few lines below.
        analytics.getAnalyticsPoster().flushEvents();
        // Kept locally because the field is cleared before offersReleased is called, which makes
        // the callback the very last step.
        OfferSessionListener closedListener = listener;
        annotationsClosedown();
        analytics = null;
        listener = null;
        closedListener.offersReleased();
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        guiController.onConfigurationChanged(activity, newConfig);
    }

    public void onPause() {
        guiController.onPause();
        // Pending events are sent on every pause, not only on close.
        analytics.getAnalyticsPoster().flushEvents();
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        guiController.onRestoreInstanceState(activity, savedInstanceState);
    }

    public void onResume() {
        guiController.onResume();
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        guiController.onSaveInstanceState(activity, outState);
    }

    // **** OfferDownloadControllerListener Interface methods *** //

    @Override
    public void OfferDownloaded(Offer offer) {
        // Keyed by the id string; an offer downloaded again replaces its entry but keeps its first
        // arrival position in the LinkedHashMap.
        readyOffers.put(offer.getId().toString(), offer);
    }

    @Override
    public void OfferDataUpdatedWithConfig(OfferConfig config) {
        // A feed that arrives after closeSession (analytics dropped) is not logged
        if (config != null && analytics != null) {
            // Read before offerConfig is overwritten, so only the first config logs the session
            // start.
            boolean firstConfig = offerConfig == null;
            offerConfig = config;
            analytics.offerConfigUpdated(config);
            if (firstConfig) {
                HashMap<String, String> sessionData = new HashMap<String, String>();
                sessionData.put("theme", theme);
                sessionData.put("store", storeType.toString());
                sessionData.put("app", DeviceUtils.getApplicationName(context));
                analytics.getAnalyticsPoster().logSessionStartEventWithData(sessionData);
            }
        }
        // The feed's config as soon as there is one: cached images are reported before it
        if (guiController != null) {
            // Uses getOfferConfig rather than config, so a null config (an offer-only update)
            // still passes the latest known config.
            guiController.offerDataUpdatedWithConfig(getOfferConfig());
        }
    }

    @Override
    public void OfferDownloadControllerFailed(String reason) {
        // The controller retries by itself
        OffersLog.e(LOG_TAG, reason);
    }

    // **** OfferGuiSession Interface methods *** //

    @Override
    public void activateOfferWithIndex(final Offer offer, Integer index) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("index", index);

        // Read once; the dialog needs a live activity, so with none the offer is activated
        // directly.
        final Activity current = activity.get();
        if (activationHandler.isDialogRequiredForOffer(offer) == OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL && current != null) {
            // Dialogs must be shown on the UI thread; runOnUiThread runs the code at once when
            // already there.
            current.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(current)
                        .setMessage("Open " + offer.getName() + " in your browser?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tap can come after closeSession has cleared the handler; it
                                // is then ignored.
                                if (activationHandler != null) {
                                    activationHandler.activateOffer(offer, params);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                }
            });
        } else {
            activationHandler.activateOffer(offer, params);
        }
    }

    /**
     * The ids of the offers not yet released in this GUI, in the feed's rotation order; before the
     * feed is there, the ready offers in the order they arrived.
     */
    private List<String> offerIdsLeft(ArrayList<String> releasedOfferIds) {
        // Starts from the ready offers in arrival order, replaced below by the feed's full list
        // when there is one.
        List<String> ids = new ArrayList<String>(readyOffers.keySet());
        // Null after closedown or before the feed is loaded; in either case the ready-offer order
        // is kept.
        List<Offer> offers = downloadController == null ? null : downloadController.getCurrentOffers();
        if (offers != null) {
            ids.clear();
            for (Offer offer : offers) {
                ids.add(offer.getId().toString());
            }
        }
        // Example: feed [a, b, c] with a released gives [b, c]; the ids left here need not be
        // ready yet.
        ids.removeAll(releasedOfferIds);
        return ids;
    }

    /**
     * The next numberOfOffers offers are ready; with fewer left, all of them (at least one).
     */
    @Override
    public boolean areOffersWithCountReadyInOrder(Integer numberOfOffers, ArrayList<String> releasedOfferIds) {
        List<String> ids = offerIdsLeft(releasedOfferIds);
        // Nothing left to release, or nothing ready before the feed arrives, counts as not ready.
        if (ids.isEmpty()) {
            return false;
        }
        // Checks the first min(numberOfOffers, left) ids: asking for 3 with [b, c] left needs b
        // and c ready; with [b, c, d] left and c still loading, it returns false.
        for (String id : ids.subList(0, Math.min(numberOfOffers, ids.size()))) {
            if (!readyOffers.containsKey(id)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasOfferBeenDisplayed(String offerId) {
        return displayedOfferIds.contains(offerId);
    }

    /**
     * The first ready offer not yet released; when the config enforces the order, only the first
     * offer not yet released, once it is ready.
     */
    @Override
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> releasedOfferIds) {
        // A null enforceOrder counts as false.
        boolean enforceOrder = getOfferConfig() != null && Boolean.TRUE.equals(getOfferConfig().getEnforceOrder());
        for (String id : offerIdsLeft(releasedOfferIds)) {
            Offer offer = readyOffers.get(id);
            // Without enforced order, an id that is not ready yet is skipped; with it, the first
            // id left decides, and its null is returned so nothing jumps the queue. Example: left
            // [b, c], only c ready gives null when enforced, c otherwise.
            if (offer != null || enforceOrder) {
                return offer;
            }
        }
        return null;
    }

    @Override
    public boolean offerDataAvailable() {
        // Counts every ready offer, released or not.
        return !readyOffers.isEmpty();
    }

    @Override
    public void offerWasReleasedWithIndex(Offer offer, Integer index) {
        // A release is what hasOfferBeenDisplayed and remainingNewOffersToDisplay count as
        // displayed.
        displayedOfferIds.add(offer.getId().toString());
    }

    @Override
    public int remainingNewOffersToDisplay() {
        int remaining = 0;
        // Only ready offers are counted, so a feed offer still loading is not among the remaining
        // ones.
        for (String id : readyOffers.keySet()) {
            if (!displayedOfferIds.contains(id)) {
                remaining++;
            }
        }
        return remaining;
    }

    /**
     * The config of the feed; before OfferDataUpdatedWithConfig has it, the download controller's,
     * which is not kept, so that the session start is still logged when it arrives.
     */
    @Override
    public OfferConfig getOfferConfig() {
        if (offerConfig == null && downloadController != null) {
            return downloadController.getCurrentOfferConfig();
        }
        return offerConfig;
    }
}
