/*
 * Returns the stored offer list exactly as given, in its original order, or a new empty list while
 * none is set.
 */
package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.ArrayList;
import java.util.List;

public class OrderedListOfferListProvider implements OfferListProvider {

    List<Offer> offerList;

    @Override
    public List<Offer> getOffers() {

        if (offerList != null) {
            return offerList;
        }

        // Return an empty list not an error
        return new ArrayList<Offer>();
    }

    @Override
    public void initWithOffers(List<Offer> offers) {
        // Stores the caller's reference, not a copy.
        offerList = offers;
    }
}
