/*
 * Gives GoogleAnalyticsPoster its UuidUtils for a Context and moves only the advertising id event
 * onto BackgroundExecutor; every other log call runs on the caller's thread. It sets no context
 * field, because the parent receives its Context as an argument to init.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

/**
 * Wires the UuidUtils singleton and runs the advertising id event on BackgroundExecutor.
 */
public final class GoogleAnalyticsPoster_
    extends GoogleAnalyticsPoster
{

    private Context context_;

    private GoogleAnalyticsPoster_(Context context) {
        context_ = context;
        init_();
    }

    public static GoogleAnalyticsPoster_ getInstance_(Context context) {
        return new GoogleAnalyticsPoster_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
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
    public void logAdvertisingIdAvailabilityEvent() {
        // Returns at once. A RuntimeException from the query or the send is logged on the executor
        // thread and never reaches the caller.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    GoogleAnalyticsPoster_.super.logAdvertisingIdAvailabilityEvent();
                } catch (RuntimeException e) {
                    Log.e("GoogleAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

}
