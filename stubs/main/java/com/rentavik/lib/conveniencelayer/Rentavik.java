package com.rentavik.lib.conveniencelayer;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Rentavik ad SDK's convenience layer entry point (the SDK can't be had).
 * Records what the game tells it, in order; its interstitials and banners record here too.
 */
public class Rentavik {
    public static final List<String> received = new ArrayList<String>();

    static void record(String what) {
        Log.i("Rentavik", what);
        received.add(what);
    }

    public static void init(Activity activity, String appId) {
        record("init " + appId);
    }

    public static void onPauseActivity(Activity activity) {
        record("onPauseActivity");
    }

    public static void onResumeActivity(Activity activity) {
        record("onResumeActivity");
    }

    public static void onDestroyActivity(Activity activity) {
        record("onDestroyActivity");
    }
}
