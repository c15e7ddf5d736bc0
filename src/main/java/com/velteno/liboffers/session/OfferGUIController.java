package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.OfferGuiImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds the session handler and delegate only weakly, so it never keeps them alive. Each
 * OfferGuiSession method forwards to the session, or returns false, 0 or null once the session has
 * been collected.
 */
public class OfferGUIController
    implements OfferGuiDeactivateListener, OfferGuiSession
{

    private static final String LOG_TAG = "OfferGUIController";


    private OfferGui offerGUI;
    /**
     * Both references start as empty WeakReferences rather than null, so get() can always be
     * called.
     */
    private WeakReference<OfferGUIControllerDelegate> delegate = new WeakReference<OfferGUIControllerDelegate>(null);
    private WeakReference<OfferGuiSession> sessionHandler = new WeakReference<OfferGuiSession>(null);

    private OfferSession.OffersUpdateMethod updateMethod;
    private OfferSession.OffersFrameInterval frameInterval;

    /**
     * The current offer config defining the offers available for the session
     */
    private OfferConfig offerConfig;


    /**
     * Constructor sets the session handler which will be responsible for storing the state of the session
     *
     * @param sessionHandler Class implementing OfferGuiSession which tracks the state of the offer session that is taking place
     */
    public OfferGUIController(OfferGuiSession sessionHandler) {

        this.sessionHandler = new WeakReference<OfferGuiSession>(sessionHandler);
        // These are the defaults until the setters run. frameInterval is handed to
        // startDrawingOverActivity when the GUI is created.
        this.frameInterval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
        this.updateMethod = OfferSession.OffersUpdateMethod.TIMER;
    }


    // **** OfferGuiSession Interface methods *** //

    @Override
    public void activateOfferWithIndex(Offer offer, Integer index) {
        if (sessionHandler.get() != null) {
            sessionHandler.get().activateOfferWithIndex(offer, index);
        }
    }

    @Override
    public boolean areOffersWithCountReadyInOrder(Integer numberOfOffers, ArrayList<String> releasedOfferIds) {

        boolean isReady = false;

        if (sessionHandler.get() != null) {
            isReady = sessionHandler.get().areOffersWithCountReadyInOrder(numberOfOffers, releasedOfferIds);
        }

        return isReady;
    }

    @Override
    public boolean hasOfferBeenDisplayed(String offerId) {

        boolean hasBeenDisplayed = false;

        if (sessionHandler.get() != null) {
            hasBeenDisplayed = sessionHandler.get().hasOfferBeenDisplayed(offerId);
        }

        return hasBeenDisplayed;
    }

    @Override
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> releasedOfferIds) {

        Offer offerData = null;

        if (sessionHandler.get() != null) {
            offerData = sessionHandler.get().nextOfferDataFromListUsingFilter(releasedOfferIds);
        }

        return offerData;
    }

    @Override
    public boolean offerDataAvailable() {

        boolean dataAvailable = false;

        if (sessionHandler.get() != null) {
            dataAvailable = sessionHandler.get().offerDataAvailable();
        }

        return dataAvailable;
    }

    @Override
    public void offerWasReleasedWithIndex(Offer offer, Integer index) {
        if (sessionHandler.get() != null) {
            sessionHandler.get().offerWasReleasedWithIndex(offer, index);
        }
    }

    @Override
    public int remainingNewOffersToDisplay() {
        int numRemaining = 0;
        if (sessionHandler.get() != null) {
            numRemaining = sessionHandler.get().remainingNewOffersToDisplay();
        }
        return numRemaining;
    }

    @Override
    public OfferConfig getOfferConfig() {
        // This local shadows the field. It returns the session's config, not the one stored by
        // activateUIOverActivity.
        OfferConfig offerConfig = null;
        if (sessionHandler.get() != null) {
            offerConfig = sessionHandler.get().getOfferConfig();
        }
        return offerConfig;

    }

    /**
     * Start the GUI offer session using the provided context and offer configuration
     *
     * Populate the offerGUI with configuration ready for use.
     *
     * Forward the offerConfig so that the drawing loop can be configured to loop over the displayable
     * offers.
     *
     *
     * @param targetActivity The activity over which the offers UI should be drawn
     * @param config The configuration defining the offers to be drawn ad those that can be interacted with
     * @param themeName The theme name passed on to the gui
     * @param corner The corner of the screen in which the played (logo) should be drawn for interaction
     * @param requester The delegate implementation necessary to provide data for the gui
     * @param handler The telemetry handler class which should be notified in the event of events taking place
     */
    public void activateUIOverActivity(Activity targetActivity, OfferConfig config, String themeName, OfferSession.OffersCorner corner,
                                       OfferGUIControllerDelegate requester, OfferGuiTelemetryHandler handler) {

        // The delegate and config are replaced on every call. The GUI itself is built only while
        // none exists, so repeat calls keep the current GUI until deactivateUIComplete clears it.
        this.delegate = new WeakReference<OfferGUIControllerDelegate>(requester);
        this.offerConfig = config;

        // create the GUI controller
        if (this.offerGUI == null) {

            try {
                // The GUI receives the application context. The target activity is passed
                // separately when drawing starts.
                this.offerGUI = new OfferGuiImpl(targetActivity.getApplicationContext());
                this.offerGUI.initialise(config, themeName, this, handler);
                this.offerGUI.startDrawingOverActivity(targetActivity, corner, frameInterval);
            }
            catch (Throwable t) {                
                // A failure in construction, initialise or startDrawingOverActivity leaves no GUI
                // and no config. isUIActive then reports false, and a later activateUIOverActivity
                // call tries again.
                OffersLog.e(LOG_TAG, "Failed to create Offers GUI");
                t.printStackTrace();
                // reset
                this.offerGUI = null;
                this.offerConfig = null;
            }
        }
    }

    /**
     * Issue a request to the GUI to start deactivating.
     *
     * The gui may choose to animate the deactivation (this is signified by the animated parameter).
     *
     * @param animated Flag to indicate if the gui should animate the deactivation
     */
    public void deactivateUI(boolean animated) {

        if (this.offerGUI != null) {
            // offerGUI stays set until deactivateUIComplete is called back. Until then isUIActive
            // is true and repeated calls forward again.
            this.offerGUI.deactivateUiWithListener(this, animated);
        }

    }


    /**
     * Returns a flag indicating if the UI has been loaded an is ready to display offers.
     *
     * @return Flag indicating if the UI has been loaded an is ready to display offers.
     */
    public boolean isUIActive() {
        // True from successful creation until the deactivation transition completes, including
        // while it animates.
        return this.offerGUI != null;
    }

    /**
     * Notifies the UI that data used to populate the offer banners has changed and the UI should
     * update itself to display this new info.
     *
     * @param offerConfig New offer config to be used by the UI
     */
    public void offerDataUpdatedWithConfig(OfferConfig offerConfig) {
        if (this.offerGUI != null) {
            this.offerGUI.offerDataUpdatedWithConfig(offerConfig);
        }
    }

    /**
     * Sets the frame interval for offers gui animations
     *
     * @param frameInterval - The frame interval to set
     */
    public void setFrameInterval(OfferSession.OffersFrameInterval frameInterval) {
        if (this.offerGUI != null) {
            this.offerGUI.setFrameInterval(frameInterval);
        }
        // Stored even without a GUI, so a value set before activateUIOverActivity is the one
        // drawing starts with.
        this.frameInterval = frameInterval;
    }

    /**
     * Returns the frame interval used for offers gui animations
     *
     * @return frameInterval - The frame interval used for gui animations
     */
    public OfferSession.OffersFrameInterval frameInterval() {
        return this.frameInterval;
    }

    /**
     * Sets the ui update method for the offers gui
     *
     * @param updateMethod - indicates how the gui should drive the drawing loop
     */
    public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod) {
        if (this.offerGUI != null) {
            this.offerGUI.setUpdateMethod(updateMethod);
        }
        // Kept for updateMethod(). Without a GUI, nothing else reads it in this class.
        this.updateMethod = updateMethod;
    }

    /**
     * Returns the ui update method that the offers gui is using to drive the drawing loop
     *
     * @return updateMethod - indicates how the gui is driving the drawing loop
     */
    public OfferSession.OffersUpdateMethod updateMethod() {
        return this.updateMethod;
    }


    /**
     * Save any required state using the provided bundle
     *
     * @param activity The activity who's state is being saved
     * @param bundle The bundle into which any state data should be stored
     */
    public void onSaveInstanceState(Activity activity, Bundle bundle) {
        OffersLog.d("Offers", "onSaveInstanceState");

        if (offerGUI != null) {
            // Written only while a GUI exists. onRestoreInstanceState does not read this flag.
            bundle.putBoolean("offerUIWasActive", true);
            offerGUI.onSaveInstanceState(activity, bundle);
        }
 	}

    /**
     * Restore any required state using the provided bundle (currently does nothing)
     *
     * @param activity The activity who's state is being restored
     * @param savedInstanceState A bundle that possibly contains state data that should be restored.
     */
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Notify the controller that the device has changed orientation and the drawing should be adapted appropriately
     *
     * @param activity The activity who's orientation just changed
     * @param config The configuaration that the changed outlined (after changing)
     */
    public void onConfigurationChanged(Activity activity, Configuration config) {
        OffersLog.d("Offers", "onConfigurationChanged");

        // If the controller has been constructed, call through to refresh the rotated ui
        if (offerGUI != null) {
            offerGUI.onConfigurationChanged(activity, config);
        }
    }

    /**
     * Notify the controller that the application is being paused so that it can take appropriate action
     */
    public void onPause() {
        if (offerGUI != null) {
            offerGUI.onPause();
        }
    }

    /**
     * Notify the controller that the application has resumed
     */
    public void onResume() {
        if (offerGUI != null) {
            offerGUI.onResume();
        }
    }

    // **** OfferGuiDeactivateListener Interface methods *** //

    /**
     * A callback method issued to tell the controller the gui deactivation transition has completed
     */
    @Override
    public void deactivateUIComplete() {

        // deactivate complete - unref the UI
        OffersLog.d(LOG_TAG, "GUI deactivation transition complete");
        // Dropping the reference makes isUIActive false and lets the next activateUIOverActivity
        // create a fresh GUI.
        this.offerGUI = null;
    }

}
