/*
 * Wraps OfferDataControllerImpl with a stored Context set by the constructor or rebind. init_ only
 * tests whether the context is an Activity and passes nothing to the base class. Each getInstance_
 * call makes a separate controller, so cached offer data is not shared between instances.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.view.View;

// IDE warning hints suppressed for auto-generated sources
@SuppressWarnings({"all","warnings"})
public final class OfferDataControllerImpl_
    extends OfferDataControllerImpl
{

    private Context context_;

    private OfferDataControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static OfferDataControllerImpl_ getInstance_(Context context) {
        return new OfferDataControllerImpl_(context);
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
