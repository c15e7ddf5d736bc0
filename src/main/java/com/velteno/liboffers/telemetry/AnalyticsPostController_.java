/*
 * Builds and wires an AnalyticsPostController for an Android Context. init_ fills each bean field
 * from that dependency's getInstance_, which creates a new object on every call, including a new
 * proxy.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velteno.liboffers.http.ConversionControllerImpl_;
import com.velteno.liboffers.utils.UuidUtils_;

public final class AnalyticsPostController_
    extends AnalyticsPostController
{

    private Context context_;

    private AnalyticsPostController_(Context context) {
        context_ = context;
        init_();
    }

    public static AnalyticsPostController_ getInstance_(Context context) {
        return new AnalyticsPostController_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity_ = (Activity) context_;
        }
        rootContext = context_;
        uuidUtils = UuidUtils_.getInstance_(context_);
        googleAnalyticsPoster = GoogleAnalyticsPoster_.getInstance_(context_);
        converstionController = ConversionControllerImpl_.getInstance_(context_);
        conversionAnalyticsPoster = ConversionAnalyticsPoster_.getInstance_(context_);
        posterProxy = AnalyticsPosterProxy_.getInstance_(context_);
        // The GoogleAnalytics check runs before afterInject, so a missing library throws before
        // any poster list exists.
        checkGoogleAnalyticsAvailability();
        afterInject();
    }

    /**
     * Forwards the view hook only for an Activity; the casts rely on the fields still holding the
     * instances init_ assigned.
     */
    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            ((UuidUtils_) uuidUtils).afterSetContentView_();
            ((GoogleAnalyticsPoster_) googleAnalyticsPoster).afterSetContentView_();
            ((ConversionControllerImpl_) converstionController).afterSetContentView_();
            ((ConversionAnalyticsPoster_) conversionAnalyticsPoster).afterSetContentView_();
            ((AnalyticsPosterProxy_) posterProxy).afterSetContentView_();
        }
    }

    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    /**
     * Replaces every dependency and rebuilds the lists, but keeps currentOfferConfig, so a later
     * update with unchanged streams leaves the new proxy with its empty list.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
