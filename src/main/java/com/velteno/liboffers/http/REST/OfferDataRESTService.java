/*
 * Declares the feed call, with a base URL setter: seven request strings in, the parsed feed
 * container out.
 */
package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.OfferDataContainer;

/**
 * The offers server's feed call
 */
public interface OfferDataRESTService {

    OfferDataContainer downloadOfferData(String userName, String userId, String bundleId, String countryCode, String screenSize, String sdk, String storeType);

    void initialiseWithURL(String baseURL);
}
