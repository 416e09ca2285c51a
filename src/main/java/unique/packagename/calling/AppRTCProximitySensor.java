package unique.packagename.calling;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Watches the proximity sensor during a call. Each time the sensor flips between near and far the
 * given Runnable runs (on the thread delivering sensor events, the main thread);
 * sensorReportsNearState() tells which state it is in. A device without the sensor stays "far".
 */
public class AppRTCProximitySensor implements SensorEventListener {
    private static final String TAG = AppRTCProximitySensor.class.getSimpleName();

    private final Runnable onSensorStateListener;
    private final SensorManager sensorManager;
    private Sensor proximitySensor = null;
    private boolean lastStateReportIsNear = false;

    static AppRTCProximitySensor create(Context context, Runnable sensorStateListener) {
        return new AppRTCProximitySensor(context, sensorStateListener);
    }

    private AppRTCProximitySensor(Context context, Runnable sensorStateListener) {
        Log.d(TAG, "AppRTCProximitySensor" + AppRTCUtils.getThreadInfo());
        onSensorStateListener = sensorStateListener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Registers for sensor events. Returns false when the device has no proximity sensor.
     */
    public boolean start() {
        Log.d(TAG, "start" + AppRTCUtils.getThreadInfo());
        if (!initDefaultSensor()) {
            return false;
        }
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        return true;
    }

    public void stop() {
        Log.d(TAG, "stop" + AppRTCUtils.getThreadInfo());
        if (proximitySensor == null) {
            return;
        }
        sensorManager.unregisterListener(this, proximitySensor);
    }

    public boolean sensorReportsNearState() {
        return lastStateReportIsNear;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Log.e(TAG, "The values returned by this sensor cannot be trusted");
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) {
            return;
        }
        // Near when the distance is below the sensor's maximum range (many sensors report only
        // 0 and the maximum).
        float distanceInCentimeters = event.values[0];
        boolean near = distanceInCentimeters < proximitySensor.getMaximumRange();
        Log.d(TAG, "Proximity sensor => " + (near ? "NEAR" : "FAR") + " state");
        if (near != lastStateReportIsNear) {
            lastStateReportIsNear = near;
            if (onSensorStateListener != null) {
                onSensorStateListener.run();
            }
        }
    }

    private boolean initDefaultSensor() {
        if (proximitySensor != null) {
            return true;
        }
        if (sensorManager == null) {
            return false;
        }
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        return proximitySensor != null;
    }
}
