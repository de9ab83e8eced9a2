/*
 * Stand-in for the Sensors Data analytics API: sends nothing. Once started it writes each event to
 * android.util.Log and keeps the last MAX_EVENTS in memory (oldest first); before start events are
 * dropped.
 */
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SensorsDataAPI {
    private static final String TAG = "SensorsDataAPI";
    private static final int MAX_EVENTS = 100;
    private static final SensorsDataAPI sInstance = new SensorsDataAPI();
    private final LinkedList<JSONObject> mEvents = new LinkedList<>();
    private volatile boolean mStarted;

    public static SensorsDataAPI sharedInstance() {
        return sInstance;
    }

    public static void start(Context context) {
        sInstance.mStarted = true;
        Log.i(TAG, "started for " + context.getPackageName());
    }

    /**
     * Records {event, time, properties}.
     */
    public void track(String event, JSONObject properties) {
        if (!mStarted) {
            Log.d(TAG, "not started, dropped " + event);
            return;
        }
        JSONObject record = new JSONObject();
        try {
            record.put("event", event).put("time", System.currentTimeMillis()).put("properties", properties);
        } catch (JSONException e) {
            Log.e(TAG, "track " + event, e);
            return;
        }
        Log.d(TAG, record.toString());
        synchronized (mEvents) {
            mEvents.add(record);
            if (mEvents.size() > MAX_EVENTS) {
                mEvents.removeFirst();
            }
        }
    }

    public List<JSONObject> getEvents() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }
}
