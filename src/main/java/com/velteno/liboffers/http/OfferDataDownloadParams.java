package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;

/**
 * What a feed request sends: the base URL and the values of the x-crystal-* headers.
 */
public class OfferDataDownloadParams {

    public String baseUrl;
    public String sdk;
    public String screenSize;
    public String bundleId;
    public String uname;
    public String userId;
    public String countryCode;
    public String storeType;

    public void setStoreType(OfferSession.StoreType storeType) {
        this.storeType = storeType.toString();
    }
}
