/*
 * Declares the conversion server calls: setting the base URL, a start event with a parsed answer,
 * and a store event returning text.
 */
package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.ConversionResponse;

/**
 * The conversion server's calls
 */
public interface ConversionRESTService {

    void initialiseWithURL(String baseURL);

    ConversionResponse startEvent(String trackingID, String targetBundleID);

    String storeEvent(String trackingID, String sourceBundleID, String targetBundleID);
}
