package com.velteno.liboffers.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.http.OfferDownloadController;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the private session answers the GUI (OfferGuiSession): the ArrayList is the ids the GUI
 * has released already.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferPrivateSessionTest {

    private final OfferPrivateSession session = OfferPrivateSession_.getInstance_(RuntimeEnvironment.getApplication());
    private final Offer one = offer(1);
    private final Offer twelve = offer(12);
    private final Offer three = offer(3);

    @Test
    public void readyOffersExclusionsAndDisplayedOffers() {
        assertFalse(session.offerDataAvailable());
        assertNull(session.nextOfferDataFromListUsingFilter(ids()));
        session.OfferDownloaded(one);
        session.OfferDownloaded(twelve);
        session.OfferDownloaded(three);
        session.OfferDownloaded(one); // again (from the cache): still one offer, in its place

        assertTrue(session.offerDataAvailable());
        assertEquals(3, session.remainingNewOffersToDisplay());
        // before the feed is there: the order they arrived in; whole ids only (1 is not 12)
        assertEquals(one, session.nextOfferDataFromListUsingFilter(ids()));
        assertEquals(twelve, session.nextOfferDataFromListUsingFilter(ids("1")));
        assertNull(session.nextOfferDataFromListUsingFilter(ids("1", "12", "3")));
        assertFalse(session.areOffersWithCountReadyInOrder(1, ids("1", "12", "3")));

        // a released offer has been displayed and is no longer new, once
        session.offerWasReleasedWithIndex(one, 0);
        assertTrue(session.hasOfferBeenDisplayed("1"));
        assertFalse(session.hasOfferBeenDisplayed("12"));
        assertEquals(2, session.remainingNewOffersToDisplay());
        session.offerWasReleasedWithIndex(one, 0);
        assertEquals(2, session.remainingNewOffersToDisplay());
    }

    @Test
    public void theFeedsRotationOrderAndEnforcedOrder() {
        OfferConfig config = new OfferConfig();
        feed(config, twelve, one, three);
        session.OfferDownloaded(one);
        session.OfferDownloaded(three);

        // the feed's order, not the order the images came in; 12 is not ready yet
        assertEquals(one, session.nextOfferDataFromListUsingFilter(ids()));
        assertTrue(session.areOffersWithCountReadyInOrder(2, ids("12")));
        assertFalse(session.areOffersWithCountReadyInOrder(2, ids()));
        assertTrue(session.areOffersWithCountReadyInOrder(5, ids("12"))); // fewer left: all ready

        config.setEnforceOrder(true);
        assertNull(session.nextOfferDataFromListUsingFilter(ids()));
        assertEquals(one, session.nextOfferDataFromListUsingFilter(ids("12")));
        session.OfferDownloaded(twelve);
        assertEquals(twelve, session.nextOfferDataFromListUsingFilter(ids()));
        assertTrue(session.areOffersWithCountReadyInOrder(3, ids()));
    }

    /** The download controller's feed: its config and offers in the rotation order */
    private void feed(final OfferConfig config, final Offer... offers) {
        session.downloadController = new OfferDownloadController() {
            @Override
            public void startDownload(String baseUrl, OfferSession.StoreType storeType, OfferDownloadControllerListener listener) {
            }

            @Override
            public OfferConfig getCurrentOfferConfig() {
                return config;
            }

            @Override
            public List<Offer> getCurrentOffers() {
                return Arrays.asList(offers);
            }
        };
    }

    private static ArrayList<String> ids(String... ids) {
        return new ArrayList<String>(Arrays.asList(ids));
    }

    private static Offer offer(long id) {
        Offer offer = new Offer();
        offer.setId(id);
        offer.setType("googleplay");
        offer.setBitmapData(new byte[] {1});
        return offer;
    }
}
