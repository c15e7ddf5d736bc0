package com.velteno.liboffers.http;

import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

/**
 * Posts conversion tracking events; each call blocks and fills the given container.
 */
public interface ConversionController {

    void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer, String trackingId, String targetBundleId);

    void postStoreEvent(CallbackContainer<String> callbackContainer, String trackingId, String sourceBundleId, String targetBundleId);

    void updateConversionServerUrl(String url);
}
