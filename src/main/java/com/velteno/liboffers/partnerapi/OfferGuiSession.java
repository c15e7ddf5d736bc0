package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;

/**
 * What the offers GUI asks of the session. The ArrayLists hold the ids (as strings) of the offers
 * this GUI has already released, which are to be left out.
 */
public interface OfferGuiSession {

    /** The user tapped the bubble of this offer: activate it */
    void activateOfferWithIndex(Offer offer, Integer index);

    /** Whether the next numberOfOffers offers not in releasedOfferIds are ready to display */
    boolean areOffersWithCountReadyInOrder(Integer numberOfOffers, ArrayList<String> releasedOfferIds);

    boolean hasOfferBeenDisplayed(String offerId);

    /** The next ready offer not in releasedOfferIds, or null */
    Offer nextOfferDataFromListUsingFilter(ArrayList<String> releasedOfferIds);

    /** Whether any offer is ready to display */
    boolean offerDataAvailable();

    /** The bubble of this offer has been released onto the screen */
    void offerWasReleasedWithIndex(Offer offer, Integer index);

    /** How many ready offers have not been displayed yet */
    int remainingNewOffersToDisplay();

    OfferConfig getOfferConfig();
}
