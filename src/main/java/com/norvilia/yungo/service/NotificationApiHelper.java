/*
 * Wraps the two constructors that exist only from API 26 onward, a notification channel and a
 * builder bound to a channel id, so callers must check the SDK level before calling either.
 */
package com.norvilia.yungo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

/**
 * Creates notification objects whose APIs require Android 8.0 (API level 26).
 */
public final class NotificationApiHelper {

    static NotificationChannel newChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
