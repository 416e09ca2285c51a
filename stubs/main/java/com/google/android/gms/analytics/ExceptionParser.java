/*
 * Stand-in for com.google.android.gms.analytics.ExceptionParser of Google Analytics for Android (its
 * play-services-analytics-impl is not served): turns an uncaught exception into the description of an exception hit.
 */
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
