/*
 * Stand-in for the Sensors Data auto-track helper: turns clicks, radio group changes, web page
 * loads and fragment page views into events of the SensorsDataAPI stand-in. A fragment's page is
 * viewed when it resumes, is shown again, or becomes visible to the user; clicks inside a
 * fragment's view carry that fragment's name.
 */
package com.sensorsdata.analytics.android.sdk;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class SensorsDataAutoTrackHelper {
    private static final Map<View, String> sFragmentViews = new WeakHashMap<>();

    public static void trackViewOnClick(View view) {
        trackClick(view, null);
    }

    public static void trackRadioGroup(RadioGroup group, int checkedId) {
        trackClick(group, group.findViewById(checkedId));
    }

    /** Called after the page's own loadUrl; it only records the load. */
    public static void loadUrl2(WebView webView, String url) {
        track("$WebViewLoad", "$url", url);
    }

    public static void trackOnHiddenChanged(Object fragment, boolean hidden) {
        if (!hidden) {
            trackFragmentResume(fragment);
        }
    }

    public static void trackFragmentResume(Object fragment) {
        track("$AppViewScreen", "$screen_name", fragment.getClass().getName());
    }

    public static void onFragmentViewCreated(Object fragment, View rootView, Bundle savedInstanceState) {
        synchronized (sFragmentViews) {
            sFragmentViews.put(rootView, fragment.getClass().getName());
        }
    }

    public static void trackFragmentSetUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        if (isVisibleToUser) {
            trackFragmentResume(fragment);
        }
    }

    /**
     * $AppClick with the view's id name and class, the checked child's text when given, and the
     * name of the fragment whose view holds it.
     */
    private static void trackClick(View view, View checked) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("$element_type", view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                properties.put("$element_id", view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                properties.put("$element_id", String.valueOf(view.getId()));
            }
        }
        if (checked instanceof TextView) {
            properties.put("$element_content", ((TextView) checked).getText().toString());
        }
        synchronized (sFragmentViews) {
            for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
                if (sFragmentViews.containsKey(v)) {
                    properties.put("$screen_name", sFragmentViews.get(v));
                    break;
                }
            }
        }
        SensorsDataAPI.sharedInstance().track("$AppClick", new JSONObject(properties));
    }

    private static void track(String event, String key, String value) {
        SensorsDataAPI.sharedInstance().track(event, new JSONObject(Collections.singletonMap(key, value)));
    }
}
