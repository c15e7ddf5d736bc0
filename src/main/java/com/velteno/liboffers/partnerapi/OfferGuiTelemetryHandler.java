package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;

/**
 * Receives what the offers GUI does with each offer
 */
public interface OfferGuiTelemetryHandler {

    void offerWasDisplayedWithIndex(Offer offer, Integer index);

    void offerWasActivatedWithIndex(Offer offer, Integer index);

    void offerWasReleasedWithIndex(Offer offer, Integer index);

    void offerWasClosedWithIndex(Offer offer, Integer index);
}
