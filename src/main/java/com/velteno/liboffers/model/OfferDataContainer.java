package com.velteno.liboffers.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The offers feed as the server sends it: {"data": {"offerConfig": {...}, "offers": [...]}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferDataContainer {

    private OfferData data;

    public OfferData getData() {
        return data;
    }

    public void setData(OfferData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "OfferDataContainer{data=" + data + "}";
    }
}
