/*
 * Decides which analytics posters receive telemetry, based on the telemetry streams in each offer
 * config. After injection the two concrete posters sit in bigPosterList and the shared proxy
 * starts with an empty list. Each config whose streams differ from the previous one filters
 * bigPosterList through isActivatedByOfferConfig, initialises the chosen posters and swaps them
 * into the proxy. Callers always log through that one proxy, so a swap changes where events go
 * without handing out new objects. GoogleAnalytics is reached only through reflection, and if it
 * is absent, construction fails.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;
import android.text.TextUtils;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.http.ConversionControllerImpl;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.OfferConfigUpdateObserver;
import com.velteno.liboffers.utils.VeltenoDependencyException;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@EBean
public class AnalyticsPostController implements OfferConfigUpdateObserver {

    @Bean(GoogleAnalyticsPoster.class) AnalyticsPoster googleAnalyticsPoster;
    @Bean(ConversionAnalyticsPoster.class) AnalyticsPoster conversionAnalyticsPoster;
    @Bean(ConversionControllerImpl.class) ConversionController converstionController;
    @Bean AnalyticsPosterProxy posterProxy;
    @RootContext Context rootContext;
    /**
     * Every poster that can be activated, Google first and then conversion; offerConfigUpdated
     * keeps this order when it filters.
     */
    List<AnalyticsPoster> bigPosterList;
    @Bean UuidUtils uuidUtils;
    /**
     * Last config passed to offerConfigUpdated; null until the first call, which therefore always
     * rebuilds.
     */
    OfferConfig currentOfferConfig;

    /**
     * The getInstance(Context) lookup is done through reflection. Every lookup or invoke failure
     * becomes a VeltenoDependencyException that keeps the cause.
     */
    private GoogleAnalytics createGoogleAnalyticsInstance() {
        GoogleAnalytics ga;
        try {

            Class<?> googleAnalyticsClass = Class.forName("com.google.android.gms.analytics.GoogleAnalytics");
            Method getInstance = googleAnalyticsClass.getMethod("getInstance", new Class[]{Context.class});
            // The receiver is null because getInstance is a static method.
            ga = (GoogleAnalytics) getInstance.invoke(null, rootContext);

        } catch (ClassNotFoundException e) {
            throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. Please ensure GoogleAnalytics from the Google Player Services library is being included in the build", e);
        } catch (NoSuchMethodException e) {
            throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. Please ensure GoogleAnalytics from the Google Player Services library is being included in the build", e);
        } catch (IllegalAccessException e) {
            throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. Please ensure GoogleAnalytics from the Google Player Services library is being included in the build", e);
        } catch (InvocationTargetException e) {
            throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. Please ensure GoogleAnalytics from the Google Player Services library is being included in the build", e);
        }

        return ga;
    }

    @AfterInject
    void afterInject() {
        bigPosterList = new ArrayList<AnalyticsPoster>(2);
        bigPosterList.add(googleAnalyticsPoster);
        bigPosterList.add(conversionAnalyticsPoster);

        // An empty list rather than null means events logged before the first config update reach
        // no poster, and a session start is not marked pending.
        posterProxy.setPosterImpls(new ArrayList<AnalyticsPoster>(0));
    }

    /**
     * Runs before afterInject, so a missing library throws before the poster list or proxy list is
     * set up.
     */
    @AfterInject
    void checkGoogleAnalyticsAvailability() {
        // Will throw if the GoogleAnalytics classes are not in the path
        createGoogleAnalyticsInstance();
    }

    /**
     * Both getters return the same proxy, so a reference taken once keeps following later poster
     * swaps.
     */
    public AnalyticsPoster getAnalyticsPoster() {
        return posterProxy;
    }

    public OfferGuiTelemetryHandler getOfferGuiTelemetryHandler() {
        return posterProxy;
    }

    @Override
    public void offerConfigUpdated(OfferConfig newOfferConfig) {

        // TextUtils.equals treats two null stream strings as equal, so null followed by null, or
        // "a" followed by "a", takes the else branch and only stores the config.
        if (currentOfferConfig == null || !TextUtils.equals(currentOfferConfig.getTelemetryStreams(), newOfferConfig.getTelemetryStreams())) {

            final List<AnalyticsPoster> newPosterList = new ArrayList<AnalyticsPoster>(bigPosterList.size());

            OffersLog.d("Offers", "AnalyticsPostController - new telemetry streams from OfferConfig [" + newOfferConfig.getTelemetryStreams() + "]");

            for (final AnalyticsPoster poster : bigPosterList) {

                if (!poster.isActivatedByOfferConfig(newOfferConfig)) continue;

                newPosterList.add(poster);

                if (poster instanceof ConversionAnalyticsPoster) {

                    ConversionAnalyticsPoster convoPoster = (ConversionAnalyticsPoster) poster;
                    convoPoster.init(converstionController, posterProxy);

                } else if (poster instanceof GoogleAnalyticsPoster) {

                    // A new GoogleAnalytics instance is looked up on every rebuild; a
                    // VeltenoDependencyException from this lookup escapes unwrapped because it is
                    // outside the try.
                    final GoogleAnalytics ga = createGoogleAnalyticsInstance();
                    final GoogleAnalyticsPoster googlePoster = (GoogleAnalyticsPoster) poster;

                    try {
                        googlePoster.init(newOfferConfig, rootContext, ga);
                    } catch (Throwable throwable) {
                        // Any Throwable from init, errors included, aborts the update before the
                        // proxy list or currentOfferConfig change, so the next update retries even
                        // with unchanged streams.
                        throw new IllegalStateException("Failed to initialise GoogleAnalyticsPoster", throwable);
                    }
                }
            }

            // Swap first, then record the config, then log availability, so that event reaches the
            // newly chosen posters.
            posterProxy.setPosterImpls(newPosterList);
            currentOfferConfig = newOfferConfig;
            posterProxy.logAdvertisingIdAvailabilityEvent();
        } else {
            // Storing the newer config keeps later comparisons against the latest streams.
            currentOfferConfig = newOfferConfig;
        }
    }
}
