/*
 * initWithConfig takes the request parameters and activity; startDownload reports the OfferData,
 * with whether it may be cached, or a failure reason, to its listener.
 */
package com.velteno.liboffers.http;

import android.app.Activity;

import com.velteno.liboffers.model.OfferData;

/**
 * Downloads the offers feed
 */
public interface OfferDataController {

    interface OfferDataControllerListener {

        void offerDataDownloaded(OfferData offerData, boolean cacheable);

        void offerDataDownloadFailed(String failReason);
    }

    OfferData getCurrentOfferData();

    void initWithConfig(OfferDataDownloadParams params, Activity activity);

    void startDownload(OfferDataControllerListener listener);
}
