/*
 * Fills in ConversionAnalyticsPoster's context and UuidUtils fields for a given Context, and moves
 * both conversion posts onto BackgroundExecutor. Callers get a new instance from getInstance_. The
 * overridden postStartEvent and postStoreEvent return at once, and the parent's synchronized
 * versions then run on an executor thread, where a RuntimeException is logged rather than passed
 * to the caller.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

/**
 * Wires the context and the UuidUtils singleton; runs the conversion posts on BackgroundExecutor.
 */
public final class ConversionAnalyticsPoster_
    extends ConversionAnalyticsPoster
{

    private Context context_;

    private ConversionAnalyticsPoster_(Context context) {
        context_ = context;
        init_();
    }

    public static ConversionAnalyticsPoster_ getInstance_(Context context) {
        return new ConversionAnalyticsPoster_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        context = context_;
        // trackingId in the parent locks on this object, so advertising id queries through the
        // same UuidUtils take turns.
        uuidUtils = UuidUtils_.getInstance_(context_);
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            ((UuidUtils_) uuidUtils).afterSetContentView_();
        }
    }

    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    void postStartEvent() {
        // Only queues the work; the parent's synchronized method serializes the network calls, so
        // queued posts still run one at a time.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ConversionAnalyticsPoster_.super.postStartEvent();
                } catch (RuntimeException e) {
                    Log.e("ConversionAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * The parameter is final so the Runnable below can capture it.
     */
    @Override
    void postStoreEvent(final String targetBundleId) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    ConversionAnalyticsPoster_.super.postStoreEvent(targetBundleId);
                } catch (RuntimeException e) {
                    Log.e("ConversionAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

}
