package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.List;

/**
 * Puts a list of offers into the order they are shown in
 */
public interface OfferListProvider {

    List<Offer> getOffers();

    void initWithOffers(List<Offer> offers);
}
