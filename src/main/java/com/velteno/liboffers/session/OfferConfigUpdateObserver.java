package com.velteno.liboffers.session;

import com.velteno.liboffers.model.OfferConfig;

/**
 * Told of each new offer config
 */
public interface OfferConfigUpdateObserver {

    void offerConfigUpdated(OfferConfig newOfferConfig);
}
