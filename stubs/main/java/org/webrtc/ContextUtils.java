/*
 * Stand-in for org.webrtc.ContextUtils of the WebRTC Android SDK (native library, not served):
 * it only holds the application context that the app hands it at start.
 */
package org.webrtc;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
