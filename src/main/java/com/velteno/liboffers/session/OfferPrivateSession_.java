/*
 * Builds an OfferPrivateSession bound to a Context. Each getInstance_ call returns a new object,
 * and init_ copies the context into the parent's field and asks Cache_.getInstance_ for its cache.
 * rebind swaps in a new context and repeats that wiring, so the cache is requested again for the
 * new context.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velteno.liboffers.http.Cache_;

/**
 * Wires the dependencies of the private session. OfferSessionImpl loads it by reflection.
 */
public final class OfferPrivateSession_
    extends OfferPrivateSession
{

    private Context context_;

    private OfferPrivateSession_(Context context) {
        context_ = context;
        init_();
    }

    public static OfferPrivateSession_ getInstance_(Context context) {
        return new OfferPrivateSession_(context);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        context = context_;
        cache = Cache_.getInstance_(context_);
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            ((Cache_) cache).afterSetContentView_();
        }
    }

    public View findViewById(int id) {
        // Works only while the bound context is an Activity; any other context makes this cast
        // throw ClassCastException.
        return ((Activity) context_).findViewById(id);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
