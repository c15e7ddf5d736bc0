/*
 * Runs OfferDownloadControllerImpl against a local OffersServer. It checks the headers sent with
 * the feed request, which offers come back, how images are fetched and cached, retries after
 * failures, the rotation algorithm, and whole-id matching in Cache. start begins a download
 * through the generated singleton with a fresh Listener. waitFor idles the main looper, because
 * the controller posts its results there. A server is started before each test and stopped after
 * it.
 */
package com.velteno.liboffers.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velteno.host.HostTestRunner;
import com.velteno.host.OffersServer;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class OfferDownloadTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private OffersServer server;

    /** What a session hears from the download controller */
    static class Listener implements OfferDownloadController.OfferDownloadControllerListener {
        /**
         * Copy-on-write because the controller's callbacks add entries while the test thread polls
         * them.
         */
        final List<Offer> offers = new CopyOnWriteArrayList<>();
        final List<OfferConfig> configs = new CopyOnWriteArrayList<>();
        final List<String> failures = new CopyOnWriteArrayList<>();

        @Override public void OfferDownloaded(Offer offer) { offers.add(offer); }
        /**
         * Null configs are dropped, so configs holds only configs actually delivered.
         */
        @Override public void OfferDataUpdatedWithConfig(OfferConfig config) { if (config != null) configs.add(config); }
        @Override public void OfferDownloadControllerFailed(String reason) { failures.add(reason); }

        List<Long> ids() {
            List<Long> ids = new ArrayList<>();
            for (Offer offer : offers) ids.add(offer.getId());
            return ids;
        }
    }

    /** Runs the main looper until done (background threads post their results there) */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds, failing the test through the assertion.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what background threads have posted to the main looper; the short sleep lets
            // them make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = OffersServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Listener start() {
        Listener listener = new Listener();
        // Each call starts a new download against the same server; later starts in a test see what
        // earlier ones cached.
        OfferDownloadControllerImpl_.getInstance_(context).startDownload(server.getBaseUrl(), OfferSession.StoreType.STORE_TYPE_GOOGLEPLAY, listener);
        return listener;
    }

    @Test
    public void feedIsStrippedOrderedAndItsImagesCached() throws Exception {
        Listener first = start();
        waitFor(() -> first.offers.size() == 3);

        Map<String, String> headers = server.feedRequests.get(0);
        assertEquals("googleplay", headers.get("x-crystal-storetype"));
        assertEquals(Config.getCombinedSDKAndAPIString(), headers.get("x-crystal-sdk"));
        assertEquals(DeviceUtils.getApplicationName(context), headers.get("x-crystal-bundleid"));
        assertTrue(headers.get("x-crystal-screensize").matches("\\d+x\\d+"));
        assertTrue(headers.get("x-crystal-uname").startsWith("android;manufacturer="));
        // On the first request no country code has been stored yet.
        assertFalse(headers.containsKey("x-crystal-countrycode"));
        String userId = headers.get("x-crystal-userid");
        // Kept to check that a later request sends the same user id.
        assertFalse(userId.isEmpty());

        // the interstitial offer (id 4) is dropped, the others come with their images
        assertEquals(new HashSet<>(Arrays.asList(1L, 12L, 3L)), new HashSet<>(first.ids()));
        // One image request per offer kept, so the dropped offer's image was not fetched.
        assertEquals(3, server.imageRequests.size());
        assertEquals(64, first.offers.get(0).getPurgableBitmap().getWidth());
        assertEquals("oev", first.configs.get(0).getTelemetryStreams());

        // a second start takes feed and images from the cache, in the ORDERED_LIST order
        Listener second = start();
        waitFor(() -> second.offers.size() == 3);
        assertEquals(Arrays.asList(1L, 12L, 3L), second.ids());
        // Request counts unchanged: the second start was served from the cache.
        assertEquals(1, server.feedRequests.size());
        assertEquals(3, server.imageRequests.size());

        // the next feed request sends the country code kept in prefs and the same user id
        Cache_.getInstance_(context).clearCacheOfAllItemsWithId("offerdata");
        Listener third = start();
        waitFor(() -> third.offers.size() == 3);
        assertEquals("GB", server.feedRequests.get(1).get("x-crystal-countrycode"));
        assertEquals(userId, server.feedRequests.get(1).get("x-crystal-userid"));
    }

    @Test
    public void failingServerIsRetriedTwiceThenReported() throws Exception {
        server.failFeedRequests(3);
        Listener listener = start();
        // Three failures: the first attempt plus two retries, each reported to the listener.
        waitFor(() -> listener.failures.size() == 3);
        // Sleeps and idles once more, so that any extra retry would show up in the counts below.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, server.feedRequests.size());
        assertEquals(3, listener.failures.size());
        assertTrue(listener.failures.get(2), listener.failures.get(2).contains("[tried 2]"));
        assertTrue(listener.offers.isEmpty());
    }

    @Test
    public void rotationAlgorithmChoosesTheOrder() {
        OfferDownloadControllerImpl controller = OfferDownloadControllerImpl_.getInstance_(context);
        OfferData data = new OfferData();
        for (long id = 1; id <= 5; id++) {
            Offer offer = new Offer();
            offer.setId(id);
            data.getOffers().add(offer);
        }
        List<Offer> feedOrder = new ArrayList<>(data.getOffers());

        // no (or an unknown) algorithm keeps the feed's order
        controller.shuffleOfferDataWithListProvider(data);
        assertEquals(feedOrder, data.getOffers());

        data.getOfferConfig().setRotationAlgorithm("WEIGHTED_RANDOM");
        controller.shuffleOfferDataWithListProvider(data);
        // Compared as sets and by size: the order may change, but no offer is lost or added.
        assertEquals(new HashSet<>(feedOrder), new HashSet<>(data.getOffers()));
        assertEquals(5, data.getOffers().size());

        data.getOfferConfig().setRotationAlgorithm("ROUND_ROBIN");
        try {
            controller.shuffleOfferDataWithListProvider(data);
            // AssertionError is not caught by the IllegalStateException clause, so the test fails
            // if no exception is thrown.
            throw new AssertionError("no provider for ROUND_ROBIN");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void cacheTellsOffer1FromOffer12() {
        Cache cache = Cache_.getInstance_(context);
        // Expiry a minute ahead, so the items are still valid when read.
        Date later = new Date(System.currentTimeMillis() + 60000);
        cache.putCacheItemForId("12", "twelve", later);
        // Ids match whole, so "1" does not find the item stored under "12".
        assertNull(cache.getCacheItemForId("1"));

        cache.replaceCacheItemForId("1", "one", later);
        assertEquals("one", cache.getCacheItemForId("1"));
        assertEquals("twelve", cache.getCacheItemForId("12"));
    }

    @Test
    public void weightedRandomKeepsAnOfferListedTwice() throws Exception {
        OfferData data = new OfferData();
        Offer offer = new Offer();
        offer.setId(1L);
        // The same Offer object is listed twice.
        data.getOffers().addAll(Arrays.asList(offer, offer));
        data.getOfferConfig().setRotationAlgorithm("WEIGHTED_RANDOM");
        OfferDownloadControllerImpl controller = OfferDownloadControllerImpl_.getInstance_(context);
        Thread shuffle = new Thread(() -> controller.shuffleOfferDataWithListProvider(data));
        // A daemon thread, so a shuffle that never ends cannot keep the test JVM alive.
        shuffle.setDaemon(true);
        shuffle.start();
        shuffle.join(5000);
        // Still alive after the five-second join means the shuffle did not finish.
        assertFalse("the shuffle never ends", shuffle.isAlive());
        assertEquals(Arrays.asList(offer, offer), data.getOffers());
    }
}
