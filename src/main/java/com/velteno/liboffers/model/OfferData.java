/*
 * Pairs one OfferConfig with the list of offers it applies to, as a Jackson-mapped, Serializable
 * holder.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferData implements Serializable {

    private static final long serialVersionUID = -4897836351923843982L;
    private OfferConfig offerConfig;
    private List<Offer> offers;

    /**
     * Starts with an empty list and an empty config, so the getters return non-null values until a
     * setter replaces them, possibly with null.
     */
    public OfferData() {
        offers = new ArrayList<Offer>();
        offerConfig = new OfferConfig();
    }

    public OfferConfig getOfferConfig() {
        return offerConfig;
    }

    public List<Offer> getOffers() {
        return offers;
    }

    public void setOfferConfig(OfferConfig offerConfig) {
        this.offerConfig = offerConfig;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    @Override
    public String toString() {
        // A carriage return separates the config from the offers. A null or empty offer list
        // prints "offers: none".
        String result = "offerConfig: " + offerConfig;
        result += "\r";

        if (offers != null && offers.size() > 0) {
            result += "offers: " + Arrays.toString(offers.toArray());
        } else {
            result += "offers: none";
        }

        return result;
    }
}
