package com.velteno.liboffers.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * What the conversion server answers to a start event: the bundle id of the app whose offer
 * brought this app in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversionResponse {

    private String sourceBundleId;

    public String getSourceBundleId() {
        return sourceBundleId;
    }

    public void setSourceBundleId(String sourceBundleId) {
        this.sourceBundleId = sourceBundleId;
    }

    @Override
    public String toString() {
        return "ConversionResponse{sourceBundleId='" + sourceBundleId + "'}";
    }
}
