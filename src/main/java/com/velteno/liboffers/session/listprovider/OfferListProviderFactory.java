package com.velteno.liboffers.session.listprovider;

import com.velteno.liboffers.model.OfferConfig;

/**
 * Gives a new list provider for a rotation algorithm; null where no provider exists
 * (ROUND_ROBIN, COMPLETELY_RANDOM).
 */
public class OfferListProviderFactory {

    private OfferListProviderFactory() {
    }

    public static OfferListProvider providerForRotationAlgorithm(OfferConfig.RotationAlgorithm rotationAlgorithm) {
        switch (rotationAlgorithm) {
            case WEIGHTED_RANDOM:
                return new WeightedRandomOfferListProvider();
            case ORDERED_LIST:
            case UNKNOWN:
                return new OrderedListOfferListProvider();
            default:
                return null;
        }
    }
}
