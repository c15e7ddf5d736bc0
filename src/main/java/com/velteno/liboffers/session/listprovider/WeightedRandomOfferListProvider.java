package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.Offer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Returns every offer once, in a random order that tends to put heavier weightedPriority offers
 * first.
 */
public class WeightedRandomOfferListProvider implements OfferListProvider {

    static Random random = new Random();

    List<Offer> offerList;

    @Override
    public List<Offer> getOffers() {

        List<Offer> returnArray;


        // A null or empty source gives a fresh empty list, not an error.
        if (offerList == null || offerList.isEmpty()) {
            returnArray = new ArrayList<Offer>();
            return returnArray;
        }

        int listSize = offerList.size();
        returnArray = new ArrayList<Offer>(listSize);

        // Keeps drawing until every offer has been taken once. A drawn index that is already
        // taken is skipped, so an offer listed twice is returned twice.
        boolean[] taken = new boolean[listSize];
        while(returnArray.size() < listSize) {
            // Get random index
            int randomIndex = randomIndexForOffers(offerList);

            // Check the random index actually contains a valid offer and is not a duplicate
            if (!taken[randomIndex]) { taken[randomIndex] = true; returnArray.add(offerList.get(randomIndex)); }
        }

        if (returnArray.size() != offerList.size()) throw new IllegalStateException("Should have equal source and destination offer list length");

        return returnArray;
    }

    @Override
    public void initWithOffers(List<Offer> offers) {
        offerList = offers;
    }

    /**
     * Picks one index, with chance in proportion to each offer's weight. Offers already used in
     * getOffers are still drawn.
     */
    int randomIndexForOffers(final List<Offer> offerList) {

        // A single offer is always the one chosen
        if (offerList.size() == 1) return 0;

        // For each offer, calculate the probability based on the weight
        int[] probabilityAllocations = new int[offerList.size()];

        // We multiply the weight by this amount
        final int mutliplier = 10000;

        // Weight to slot count, with the multiplier at 10000: null gives 10000, 0.25 gives 2500,
        // and 0.01 is raised to 0.05, which gives 500.
        for (int i = 0; i < offerList.size(); i++) {
            Offer offer = offerList.get(i);
            // no weighted priority set
            if (offer.getWeightedPriority() == null) {
                // Force always 100% of randomisation
                probabilityAllocations[i] = mutliplier;
                continue;
            }

            // Weight cannot be below 5%
            if (offer.getWeightedPriority() < 0.05) {
                // This writes the floor back into the Offer, so it stays after this call.
                offer.setWeightedPriority(0.05);
            }

            // The cast truncates, so 0.12345 gives 1234.
            int multipliedWeight = (int)(offer.getWeightedPriority() * mutliplier);

            // Calculate and assign number of randomisations that will cause this offer to be returned
            probabilityAllocations[i] = multipliedWeight;
        }

        // Add up total randomised number space of all offers (eg 100% is 10000, multiplier defines this)
        int total = 0;
        // Summing over 10000, 2500 and 500 gives 13000.
        for (int i=0; i < offerList.size(); i++) {
            total += probabilityAllocations[i];
        }

        // Sanity check sum of all probabilities > 0
        if (!(total > 0)) { throw new IllegalStateException("Total weight should always be > 0"); }

        // Make a random number from 0 to total, minus 1
        int randNum = random.nextInt(total);

        // Now we walk along probability allocations, subtracting from randNum until it's < 0
        int idx;

        // randNum lies in 0..total-1. With allocations [10000, 2500] and randNum 11000, it becomes
        // 1000 and then -1500, so the loop stops at idx 2 and index 1 is returned.
        for (idx = 0; idx < offerList.size() && randNum >= 0; idx++) {
            randNum = randNum - probabilityAllocations[idx];
        }

        // idx will be one greater than the value we need eg [0, 1, 2] would have final val of 3, so subtract
        idx--;

        // Sanity check index
        if (idx >= offerList.size() || idx < 0) throw new IllegalStateException("Returned index must be within the bounds of the array [idx" + idx + "][randNum" + randNum + "]");

        return idx;
    }
}
