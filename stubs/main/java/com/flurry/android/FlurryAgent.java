package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Flurry analytics agent (the SDK can't be had). Records sessions and events in
 * order; an event's parameters are copied, as the caller may clear its map afterwards.
 */
public class FlurryAgent {
    public static final List<String> received = new ArrayList<String>();

    private static void record(String what) {
        Log.i("FlurryAgent", what);
        received.add(what);
    }

    public static void onStartSession(Context context, String apiKey) {
        record("onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        record("onEndSession");
    }

    public static void logEvent(String eventName) {
        record("logEvent " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        record("logEvent " + eventName + " " + new TreeMap<String, String>(parameters));
    }
}
