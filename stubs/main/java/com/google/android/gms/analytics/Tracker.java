/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google Analytics for Android (its
 * play-services-analytics-impl is not served): keeps the tracker fields and builds each hit from
 * them; nothing is sent over the network.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<String, String>();
    private Map<String, String> lastHit;

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** A hit carries the tracker's fields, overridden by its own parameters. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        lastHit = hit;
    }
}
