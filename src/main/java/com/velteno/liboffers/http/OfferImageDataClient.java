/*
 * Declares image download for an offer; the handler learns whether it succeeded, which offer, and
 * whether it may be cached.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.model.Offer;

/**
 * Downloads an offer's image into the offer
 */
public interface OfferImageDataClient {

    interface OfferImageDataClientResultHandler {

        void downloadFinished(boolean success, Offer offer, boolean cacheable);
    }

    void downloadImageDataForOffer(Offer offer, OfferImageDataClientResultHandler resultHandler);
}
