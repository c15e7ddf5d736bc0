// Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics (v4 API),
// which cannot be had here: only the members liboffers calls. It keeps the hits its trackers send
// and logs them; dispatchLocalHits "sends" (logs) those not dispatched yet.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static final String LOG_TAG = "GoogleAnalytics(stand-in)";
    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private int dispatchedCount;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public synchronized void dispatchLocalHits() {
        for (; dispatchedCount < hits.size(); dispatchedCount++) {
            Log.i(LOG_TAG, "dispatch " + hits.get(dispatchedCount));
        }
    }

    synchronized void addHit(Map<String, String> hit) {
        Log.d(LOG_TAG, "hit " + hit);
        hits.add(hit);
    }

    /** Copies of every hit sent so far, oldest first (the stand-in's record) */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }

    /** How many of the hits have been dispatched (the stand-in's record) */
    public synchronized int getDispatchedCount() {
        return dispatchedCount;
    }
}
