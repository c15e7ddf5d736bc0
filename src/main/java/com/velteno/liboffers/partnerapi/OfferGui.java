package com.velteno.liboffers.partnerapi;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferConfig;

/**
 * The offers GUI as the session's GUI controller drives it: set up with a config, a theme and the
 * session, drawn over an activity, told of new offer data and the activity's lifecycle, and
 * deactivated (animated or at once) with a listener told when that is complete.
 */
public interface OfferGui {

    void initialise(OfferConfig config, String themeName, OfferGuiSession guiSession, OfferGuiTelemetryHandler telemetryHandler);

    void startDrawingOverActivity(Activity activity, OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval);

    void deactivateUiWithListener(OfferGuiDeactivateListener listener, boolean immediateCleanup);

    boolean isUIActive();

    void offerDataUpdatedWithConfig(OfferConfig config);

    OfferSession.OffersFrameInterval frameInterval();

    void setFrameInterval(OfferSession.OffersFrameInterval frameInterval);

    OfferSession.OffersUpdateMethod updateMethod();

    void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod);

    void pauseDrawing();

    void resumeDrawing();

    void removeView();

    void onConfigurationChanged(Activity activity, Configuration newConfiguration);

    void onPause();

    void onResume();

    void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

    void onSaveInstanceState(Activity activity, Bundle outState);
}
