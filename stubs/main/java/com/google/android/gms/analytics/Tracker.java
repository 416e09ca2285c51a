/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google Analytics for Android (its
 * play-services-analytics-impl is not served): takes the tracker fields and hits; nothing is kept
 * or sent over the network.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker(String trackingId) {
    }

    public void set(String key, String value) {
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
    }
}
