/*
 * Measures how long each ad-network request takes. requestSentToNetwork stamps the start time and
 * network name. gotResponseFromNetwork appends a one-entry map from that name to the elapsed
 * milliseconds as a string, then clears the start.
 */
package com.rentavik.lib.component;

import com.rentavik.lib.util.LoggerExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeTrackData implements Cloneable {

    protected static final LoggerExt LOG = LoggerExt.getInstance();
    protected static final String TAG = TimeTrackData.class.getSimpleName();

    private List<Map<String, String>> mTimeTrackList = new ArrayList<Map<String, String>>();
    private long mTimeStartAttempt;
    private String mNetwork;

    public void requestSentToNetwork(String network) {
        mTimeStartAttempt = System.currentTimeMillis();
        mNetwork = network;
    }

    public void gotResponseFromNetwork() {
        // A zero start means no request is pending, so a second response adds nothing. Sent at
        // 1000 and answered at 1250 gives the record {network: "250"}.
        if (mTimeStartAttempt != 0) {
            Long deltaMillis = System.currentTimeMillis() - mTimeStartAttempt;
            mTimeTrackList.add(createRecord(mNetwork, deltaMillis.toString()));
            mTimeStartAttempt = 0;
        }
    }

    private static Map<String, String> createRecord(String key, String value) {
        Map<String, String> record = new HashMap<String, String>();
        record.put(key, value);
        return record;
    }

    /**
     * Returns the live list, so callers see and can change later records.
     */
    public List<Map<String, String>> getTimeTrackList() {
        return mTimeTrackList;
    }
}
