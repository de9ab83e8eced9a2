/*
 * The app's analytics entry: properties added with addtrackData (String, int or float values) are
 * kept until the next track, which sends them, together with its own properties, to the Sensors
 * Data API and then clears them.
 */
package com.bridavia.arcamera.utils;

import android.app.Application;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SensorsDataUtil {
    private static final Map<String, Object> sTrackData = new LinkedHashMap<>();

    public static void init(Application application) {
        SensorsDataAPI.start(application);
    }

    public static synchronized void addtrackData(String key, Object value) {
        sTrackData.put(key, value);
    }

    public static void track(String event) {
        track(event, Collections.emptyMap());
    }

    /**
     * The given properties win over kept ones of the same key.
     */
    public static synchronized void track(String event, Map<String, ?> properties) {
        Map<String, Object> all = new LinkedHashMap<>(sTrackData);
        all.putAll(properties);
        sTrackData.clear();
        SensorsDataAPI.sharedInstance().track(event, new JSONObject(all));
    }

    /**
     * One property, key = value, then the event name.
     */
    public static void track(String key, String value, String event) {
        track(event, Collections.singletonMap(key, value));
    }

    public static void trackAppInstall() {
        track("AppInstall");
    }
}
