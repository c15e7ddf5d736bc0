package com.velteno.liboffers.partnerapi;

/**
 * Told by the offers GUI once its deactivation has finished
 */
public interface OfferGuiDeactivateListener {

    void deactivateUIComplete();
}
