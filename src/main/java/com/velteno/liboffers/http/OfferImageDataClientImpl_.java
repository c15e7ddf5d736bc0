/*
 * Binds the image client to a context and runs downloadImageDataForOffer on BackgroundExecutor. A
 * RuntimeException inside the runnable is logged, not passed on.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.model.Offer;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferImageDataClientImpl_
    extends OfferImageDataClientImpl
{

    private Context context_;

    private OfferImageDataClientImpl_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call creates a new instance.
     */
    public static OfferImageDataClientImpl_ getInstance_(Context context) {
        return new OfferImageDataClientImpl_(context);
    }

    /**
     * The context set here gives the main looper used to post results.
     */
    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        context = context_;
    }

    /**
     * Does nothing, even for an Activity context.
     */
    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
        }
    }

    /**
     * Returns at once; both download attempts and the result post happen on an executor thread.
     */
    public void downloadImageDataForOffer(final Offer offer, final OfferImageDataClientResultHandler resultHandler) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    OfferImageDataClientImpl_.super.downloadImageDataForOffer(offer, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("OfferImageDataClientImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Valid only for an Activity context; any other context fails the cast.
     */
    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    /**
     * Later downloads post through the new context's main looper.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
