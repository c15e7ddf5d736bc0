/*
 * Holds the Context passed to getInstance_ or rebind, which ConversionControllerImpl itself never
 * reads; init_ only checks whether it is an Activity. getInstance_ returns a new instance on each
 * call. findViewById casts the context to Activity, so it throws ClassCastException for any other
 * kind of context.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.view.View;

// IDE warning hints suppressed for auto-generated sources
@SuppressWarnings({"all","warnings"})
public final class ConversionControllerImpl_
    extends ConversionControllerImpl
{

    private Context context_;

    private ConversionControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static ConversionControllerImpl_ getInstance_(Context context) {
        return new ConversionControllerImpl_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
