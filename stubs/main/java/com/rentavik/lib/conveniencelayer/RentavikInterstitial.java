package com.rentavik.lib.conveniencelayer;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the Rentavik ad SDK's interstitial of one zone. There is no ad network: a fetch
 * arrives on the next turn of the main looper, showing uses the cached ad up and, with
 * autoCache, fetches the next one.
 */
public class RentavikInterstitial {
    private final String zoneId;
    private final boolean autoCache;
    private final Handler handler = new Handler();
    private boolean cachedAd = false;

    public RentavikInterstitial(Activity activity, String zoneId, String customParameters, boolean autoCache) {
        this.zoneId = zoneId;
        this.autoCache = autoCache;
        Rentavik.record("interstitial " + zoneId + " created");
        if (autoCache) {
            fetch();
        }
    }

    private void fetch() {
        handler.post(new Runnable() {
            public void run() {
                cachedAd = true;
            }
        });
    }

    public boolean hasCachedAd() {
        return cachedAd;
    }

    public void showAd() {
        if (!cachedAd) {
            Rentavik.record("interstitial " + zoneId + " showAd: no ad cached");
            return;
        }
        cachedAd = false;
        Rentavik.record("interstitial " + zoneId + " shown");
        if (autoCache) {
            fetch();
        }
    }
}
