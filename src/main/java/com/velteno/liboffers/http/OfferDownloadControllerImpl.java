/*
 * Fetches offer data and each offer's image bytes, and reports progress to a listener held by a
 * weak reference. startDownload checks its input and resets the retry count. It then either
 * replays offer data found in the cache through offerDataDownloaded, or has the data controller
 * fetch it with device, user and country parameters, passing this object as the controller's
 * listener. Successful data is stripped of unsupported offer types, cached when allowed, saved as
 * a country code, reordered by a list provider, and then starts image downloads whose results
 * arrive in downloadFinished. On a failure the listener is told and the request is repeated, up to
 * twice, with the stored baseUrl and storeType.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.session.listprovider.OfferListProvider;
import com.velteno.liboffers.session.listprovider.OfferListProviderFactory;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.UuidUtils;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.UiThread;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * Instances are built through the underscore subclass, which fills the annotated fields below. The
 * plain fields hold state shared by the request path and the callbacks.
 */
@EBean
public class OfferDownloadControllerImpl implements OfferDataController.OfferDataControllerListener, OfferDownloadController, OfferImageDataClient.OfferImageDataClientResultHandler {

    /**
     * The whole OfferData is cached under this key, while single offers are cached under their id
     * strings.
     */
    private static final String OFFER_DATA_CACHE_ID = "offerdata";
    private static final String PREFS_NAME = "OfferDownloadController";
    private static final String PREFS_KEY_COUNTRY_CODE = "countryCode";
    private static final String USERID_CACHE_ID = "UserId";
    /**
     * retriesTried starts at 0, so a failure re-requests while it is 0 or 1. That allows three
     * attempts in total.
     */
    private static final int NUM_RETRIES = 2;
    @RootContext
    Context context;
    @Bean
    Cache cache;
    @Bean
    UuidUtils uuidUtils;
    @Bean(OfferDataControllerImpl.class)
    OfferDataController offerDataController;
    @Bean(OfferImageDataClientImpl.class)
    OfferImageDataClient offerImageDataClient;
    /**
     * Starts as an empty reference so the listener.get() null checks work before startDownload.
     * Because the referent can be collected at any time, every use checks get() again.
     */
    private WeakReference<OfferDownloadControllerListener> listener = new WeakReference<OfferDownloadControllerListener>(null);
    /**
     * Null until the first downloaded or cached result arrives. Once it is set, startDownload does
     * not fetch again.
     */
    private OfferData offerData;
    /**
     * The retry count, URL and store type are stored by startDownload so that
     * offerDataDownloadFailed can re-request with the same arguments.
     */
    int retriesTried;
    String baseUrl;
    OfferSession.StoreType storeType;
    /**
     * In-memory copy of the country code preference.
     */
    String countryCode;

    /**
     * Returns the remembered code and reads preferences only while the field is null. A missing
     * key leaves the field null, so preferences are read again on the next call.
     */
    private String countryCodeFromPrefs() {
        if (countryCode == null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings.contains(PREFS_KEY_COUNTRY_CODE)) {
                countryCode = settings.getString(PREFS_KEY_COUNTRY_CODE, null);
            } else {
                countryCode = null;
            }
        }
        return countryCode;
    }

    /**
     * Throws unless offerData is set. An offer already cached under its id string goes straight to
     * downloadFinished with cacheable false, so it is not written back; any other offer is handed
     * to the image client. Cache hits therefore notify the listener synchronously, inside this
     * loop.
     */
    private void downloadImageDataForOffersIfNeeded() {
        if (offerData == null) {
            throw new IllegalStateException("No this.offerData");
        }

        if (offerData.getOffers() != null) {
            List<Offer> offers = offerData.getOffers();
            for (final Offer offer : offers) {
                OffersLog.d("Offers", "OfferId: " + offer.getId());
                OffersLog.d("Offers", "Offer type: " + offer.getType());
                OffersLog.d("Offers", "Offer href: " + offer.getHref());
                OffersLog.d("Offers", "Offer image: " + offer.getImage());
                OffersLog.d("Offers", "Offer affiliate redirect: " + offer.getAffiliateRedirectUrl());

                // check if the offer is in the cache
                Offer cachedOffer = getOfferItemFromCache(offer.getId().toString());
                if (cachedOffer == null) {
                    // Not in the cache, so download it
                    OffersLog.d("Offers", "Starting image data download [URL " + offer.getImage() + "]");
                    offerImageDataClient.downloadImageDataForOffer(offer, this);
                } else {
                    // Else, we already have data for the image, so report 'success'
                    OffersLog.d("Offers", "Found the offer in the cache [offer " + offer + "]");
                    downloadFinished(true, cachedOffer, false);
                }
            }
        }
    }

    /**
     * Returns null when the lookup throws, the key is absent, or the entry is not an OfferData
     * (the ClassCastException is swallowed). The caller treats every null as a miss and downloads.
     */
    private OfferData getOfferDataFromCache() {
        Object cacheItem = null;
        try {
            cacheItem = cache.getCacheItemForId(OFFER_DATA_CACHE_ID);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Exception occured when trying to retrieve offer data from cache: " + t);
        }
        OfferData offerData = null;
        if (cacheItem != null) {
            offerData = null;
            try {
                offerData = (OfferData) cacheItem;
            } catch (Exception e) { }
            if (offerData != null) {
                // offerDataDownloaded dereferences both the config and the offer list, so a cached
                // entry missing either is discarded.
                boolean haveMVPFields =
                        offerData.getOfferConfig() != null &&
                        offerData.getOffers() != null;
                if (!haveMVPFields) {
                    offerData = null;
                }
            }
        }
        return offerData;
    }

    /**
     * Any lookup error or an entry of the wrong type yields null. The caller then downloads the
     * image afresh.
     */
    private Offer getOfferItemFromCache(String cacheId) {
        Object cacheItem = null;
        try {
            cacheItem = cache.getCacheItemForId(cacheId);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Exception occured when trying to retrieve offer item from cache: " + t);
        }
        Offer offer = null;
        try {
            offer = (Offer) cacheItem;
        } catch (Exception e) { }
        if (offer == null) {
            return null;
        }
        return offer;
    }

    /**
     * Reuses the cached id when present. A failed lookup or a non-String entry (caught as
     * Throwable) falls through to generating a new one, which is stored with its expiry. If
     * storing fails, the new id is still used for this request. A null from the generator throws
     * and so aborts doDownloadOfferData.
     */
    private String getUuid() {
        String uuid = null;
        Object cacheItem = null;
        try {
            cacheItem = cache.getCacheItemForId(USERID_CACHE_ID);
            if (cacheItem != null) {
                uuid = (String) cacheItem;
            }
        } catch (Throwable ex) {
        }
        if (uuid != null) {
            OffersLog.d("Offers", "Using UUID from cache: " + uuid);
        } else {
            uuid = uuidUtils.generateUuid();
            if (uuid == null) {
                throw new IllegalStateException("Failed to obtain UUID");
            }
            try {
                cache.replaceCacheItemForId(USERID_CACHE_ID, uuid, uuidUtils.defaultUUIDExpiryDate());
            } catch (Throwable t) {}
            OffersLog.d("Offers", "Using new UUID: " + uuid);
        }
        return uuid;
    }

    /**
     * Updates both the remembered value and the preference; commit writes synchronously. Passing
     * null removes the key, so countryCodeFromPrefs yields null again.
     */
    private void setCountryCodeInPrefs(String countryCode) {
        this.countryCode = countryCode;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_COUNTRY_CODE, countryCode);
        editor.commit();
    }

    /**
     * Runs off the main thread through the subclass. It collects app, SDK, screen, device and user
     * strings into the params and starts the data controller with this object as its listener.
     */
    @Background
    public void doDownloadOfferData(String baseUrl, OfferSession.StoreType storeType) {
        String bundleIdentifierString = DeviceUtils.getApplicationName(context);
        String sdkAndApiString = Config.getCombinedSDKAndAPIString();
        String bounds = DeviceUtils.screenBoundsString(context);
        String uname = DeviceUtils.deviceUname(context);
        String userId = getUuid();

        OfferDataDownloadParams downloadParams = new OfferDataDownloadParams();
        downloadParams.baseUrl = baseUrl;
        downloadParams.sdk = sdkAndApiString;
        downloadParams.screenSize = bounds;
        downloadParams.bundleId = bundleIdentifierString;
        downloadParams.uname = uname;
        downloadParams.userId = userId;
        downloadParams.setStoreType(storeType);
        // Holds the code saved from an earlier successful response, or null on first use.
        downloadParams.countryCode = countryCodeFromPrefs();

        this.offerDataController.initWithConfig(downloadParams, null);
        this.offerDataController.startDownload(this);
    }

    // region - OfferImageDataClientResultHandler

    @Override
    public void downloadFinished(boolean success, Offer offer, boolean cacheable) {
        // We either got an image already, or downloaded it
        if (offer.getBitmapData() != null) {
            // The branch depends on whether bytes are attached to the offer, not on the success
            // flag.
            OffersLog.d("Offers", "Image download finished [URL " + offer.getImage() + "]");
            // cacheable is true for fresh downloads and false for cache hits, so only new images
            // are written under the offer id, with the offer's own expiry.
            if (cacheable) {
                cache.replaceCacheItemForId(offer.getId().toString(), offer, offer.defaultExpiryDate());
            }
            if (listener.get() != null) {
                listener.get().OfferDownloaded(offer);
            }
            if (listener.get() != null) {
                // Each image result passes a null config here, unlike offerDataDownloaded, which
                // passes the real one.
                listener.get().OfferDataUpdatedWithConfig(null);
            }
        } else {
            OffersLog.e("Offers", "Failed to download image [URL " + offer.getImage() + "]");
        }
    }

    // endregion

    // region - OfferDownloadController implementation

    public OfferConfig getCurrentOfferConfig() {
        // Both getters return null until data has arrived.
        if (offerData == null) {
            return null;
        }
        return offerData.getOfferConfig();
    }

    public List<Offer> getCurrentOffers() {
        return offerData == null ? null : offerData.getOffers();
    }

    /**
     * The listener hears about every failed attempt, including those that will be retried. For
     * example, the first failure moves the count from 0 to 1 and re-requests, the second moves it
     * from 1 to 2 and re-requests, and at the third 2 < 2 is false, so it stops.
     */
    @Override
    @UiThread
    public void offerDataDownloadFailed(String failReason) {
        OffersLog.e("Offers", "Failed to download offer data [reason " + failReason + "][tried " + retriesTried + "]");
        if (listener.get() != null) {
            listener.get().OfferDownloadControllerFailed("Failed to download offer data [reason " + failReason + "][tried " + retriesTried + "]");
        }

        if (retriesTried < NUM_RETRIES) {
            retriesTried++;
            OffersLog.d("Offers", "Retrying download...");
            doDownloadOfferData(baseUrl, storeType);
        }
    }

    /**
     * Also called by startDownload for cached data, with cacheable false. The steps run in order:
     * filter before caching, save the country code, shuffle, start the image downloads, then
     * notify. The config must be non-null because it is dereferenced here.
     */
    @Override
    @UiThread
    public void offerDataDownloaded(OfferData oData, boolean cacheable) {
        OffersLog.d("Offers", "Download of offer data succeeded - " + oData);

        // Assigned first because downloadImageDataForOffersIfNeeded reads this field rather than
        // the argument.
        this.offerData = oData;

        // Remove offer types that aren't supported
        stripOfferListForUnsupportedOfferTypes(this.offerData.getOffers());

        if (cacheable) {
            cache.replaceCacheItemForId(OFFER_DATA_CACHE_ID, this.offerData, offerData.getOfferConfig().defaultExpiryDate());
        }
        setCountryCodeInPrefs(this.offerData.getOfferConfig().getCountryCode());
        shuffleOfferDataWithListProvider(this.offerData);
        downloadImageDataForOffersIfNeeded();

        // Notify the listener
        if (listener.get() != null) {
            listener.get().OfferDataUpdatedWithConfig(oData.getOfferConfig());
        }
    }

    /**
     * Picks a provider by the config's decoded rotation algorithm and replaces the offer list with
     * the provider's list. Throws on null data or when no provider is returned.
     */
    void shuffleOfferDataWithListProvider(OfferData offerData) {
        if (offerData == null) {
            throw new IllegalArgumentException("No offerData provided");
        }
        OfferListProvider provider = OfferListProviderFactory.providerForRotationAlgorithm(offerData.getOfferConfig().getDecodedRotationAlgorithm());
        if (provider == null) {
            throw new IllegalStateException("Didn't get a provider");
        }
        provider.initWithOffers(offerData.getOffers());
        offerData.setOffers(provider.getOffers());
    }

    /**
     * Each call replaces the listener and the retry state. When data is already loaded, nothing
     * further happens and the new listener is not notified.
     */
    @Override
    public void startDownload(String baseUrl, OfferSession.StoreType storeType, OfferDownloadControllerListener listener) {
        // Null and empty URLs are both rejected.
        if (baseUrl == null || (baseUrl != null && baseUrl.isEmpty())) {
            throw new IllegalArgumentException("Bad baseUrl");
        }

        if (listener == null) {
            throw new IllegalArgumentException("Null listener");
        }

        this.listener = new WeakReference<OfferDownloadControllerListener>(listener);
        this.retriesTried = 0;
        this.baseUrl = baseUrl;
        this.storeType = storeType;
        // Order of preference: data already in memory, then the cache, then the network.
        if (this.offerData == null) {
            // Let's first look to see if we have cached data
            OfferData cachedOfferData = getOfferDataFromCache();
            if (cachedOfferData == null) {
                OffersLog.d("Offers", "Starting download of data [baseUrl " + baseUrl + "][controller " + this + "]");
                doDownloadOfferData(baseUrl, storeType);
            } else {
                OffersLog.d("Offers", "Found the OfferData in the cache [OfferData " + cachedOfferData + "]");
                offerDataDownloaded(cachedOfferData, false);
            }
        } else {
            OffersLog.d("Offers", "Already got data on startDownload() [controller " + this + "]");
        }
    }

    /**
     * Removes entries in place through the iterator, so the list must be mutable. A null or empty
     * list is left alone.
     */
    void stripOfferListForUnsupportedOfferTypes(List<Offer> offers) {
        if (offers != null && !offers.isEmpty()) {
            Iterator<Offer> iter = offers.iterator();
            while (iter.hasNext()) {
                Offer offer = iter.next();
                switch (offer.getOfferType()) {
                    case OFFER_TYPE_SAMSUNG:
                    case OFFER_TYPE_INTERSTITIAL:
                    case OFFER_TYPE_UNKNOWN:
                        iter.remove();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // endregion
}
