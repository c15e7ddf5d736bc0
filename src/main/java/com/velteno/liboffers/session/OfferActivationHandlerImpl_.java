/*
 * Builds OfferActivationHandlerImpl instances bound to an Android Context: the private constructor
 * stores the context and runs init_, which copies it into the inherited context field that
 * openUrlIntent starts activities from; rebind swaps in a new context the same way.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class OfferActivationHandlerImpl_
    extends OfferActivationHandlerImpl
{

    private Context context_;

    private OfferActivationHandlerImpl_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call returns a new instance; none is cached.
     */
    public static OfferActivationHandlerImpl_ getInstance_(Context context) {
        return new OfferActivationHandlerImpl_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        // Without this assignment the inherited field stays null, so startActivity throws and
        // activateOffer only logs the failure.
        context = context_;
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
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
