package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.List;

/**
 * Gets the offers feed and each offer's image, from the cache or the offers server
 */
public interface OfferDownloadController {

    interface OfferDownloadControllerListener {

        /** The offer's image is there: the offer can be shown */
        void OfferDownloaded(Offer offer);

        /** A new config, or null when only an offer changed */
        void OfferDataUpdatedWithConfig(OfferConfig config);

        void OfferDownloadControllerFailed(String reason);
    }

    void startDownload(String baseUrl, OfferSession.StoreType storeType, OfferDownloadControllerListener listener);

    OfferConfig getCurrentOfferConfig();

    /** The feed's offers in the rotation algorithm's order; null until offer data has been loaded */
    List<Offer> getCurrentOffers();
}
