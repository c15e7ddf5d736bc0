/*
 * Builds the download controller with its collaborators for a given context and moves the
 * annotated methods onto their threads. doDownloadOfferData runs on BackgroundExecutor, while the
 * data-controller callbacks are posted to a Handler. A RuntimeException inside any of these
 * runnables is logged, not passed on.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferDownloadControllerImpl_
    extends OfferDownloadControllerImpl
{

    private Context context_;
    /**
     * A Handler made without a looper binds to the looper of the thread that constructs the
     * instance. Callbacks are posted to that thread, which must already have a looper.
     */
    private Handler handler_ = new Handler();

    private OfferDownloadControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call creates a new instance with new collaborators; nothing is shared between
     * instances.
     */
    public static OfferDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferDownloadControllerImpl_(context);
    }

    /**
     * Sets the context and creates each collaborator for it. rebind repeats this, replacing the
     * collaborators but keeping the offer data and retry fields.
     */
    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        context = context_;
        offerImageDataClient = OfferImageDataClientImpl_.getInstance_(context_);
        cache = Cache_.getInstance_(context_);
        offerDataController = OfferDataControllerImpl_.getInstance_(context_);
        uuidUtils = UuidUtils_.getInstance_(context_);
    }

    /**
     * Forwards only when the context is an Activity.
     */
    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            ((OfferImageDataClientImpl_) offerImageDataClient).afterSetContentView_();
            ((Cache_) cache).afterSetContentView_();
            ((OfferDataControllerImpl_) offerDataController).afterSetContentView_();
            ((UuidUtils_) uuidUtils).afterSetContentView_();
        }
    }

    /**
     * Returns at once; the inherited work runs later on an executor thread.
     */
    public void doDownloadOfferData(final String baseUrl, final OfferSession.StoreType storeType) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.doDownloadOfferData(baseUrl, storeType);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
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
     * Posted rather than run directly, so retries and listener calls happen later on the handler's
     * thread.
     */
    public void offerDataDownloadFailed(final String failReason) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.offerDataDownloadFailed(failReason);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Posting also applies to the cached-data call from startDownload, so even that result reaches
     * the listener asynchronously.
     */
    public void offerDataDownloaded(final OfferData oData, final boolean cacheable) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.offerDataDownloaded(oData, cacheable);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Replaces the context and rebuilds the collaborators.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
