package unique.packagename.calling;

import android.os.Build;
import android.util.Log;

/**
 * AppRTCUtils provides helper functions for the call classes: thread info for log lines and the
 * device description.
 */
public final class AppRTCUtils {

    private AppRTCUtils() {
    }

    /**
     * Name and id of the calling thread, e.g. "@[name=main, id=1]".
     */
    public static String getThreadInfo() {
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    /**
     * Logs the device's Android version, manufacturer, model and board.
     */
    public static void logDeviceInfo(String tag) {
        Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", "
                + "Release: " + Build.VERSION.RELEASE + ", "
                + "Brand: " + Build.BRAND + ", "
                + "Device: " + Build.DEVICE + ", "
                + "Id: " + Build.ID + ", "
                + "Hardware: " + Build.HARDWARE + ", "
                + "Manufacturer: " + Build.MANUFACTURER + ", "
                + "Model: " + Build.MODEL + ", "
                + "Product: " + Build.PRODUCT);
    }
}
