package unique.packagename.dialer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import com.jalvatra.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Blanks the screen while something is near the proximity sensor. The strategy is chosen once, in
 * the constructor.
 */
@Deprecated
public class ProximitySensor
{
    private Context mContext;
    private IProximitySensorStrategy mStrategy;
    
    /**
     * Strategy used for enabling/disabling proximity sensor.
     */
    private interface IProximitySensorStrategy {
        /**
         * Enable/disable proximity sensor.
         */
        public void setEnabled(boolean enabled);
    }
    
    /**
     * Strategy implementation used for enabling proximity sensor.
     * 
     * It use undocumented flags of PowerManager class
     * to obtain wake lock with proximity sensor support.
     */
    private static class UndocumentedWakeLockStrategy implements IProximitySensorStrategy
    {
    	/** Wake lock used for proximity sensor enabling. */
    	private static PowerManager.WakeLock mProximityWakeLock;

    	/**
    	 * Application context needed for proximity wake lock
    	 * creation.
    	 */
    	private Context mContext;
    	
    	/** Value of "PROXIMITY_SCREEN_OFF_WAKE_LOCK" flag. */
    	private static int  sWakelockFlag; 
    	
    	/** Value of "WAIT_FOR_PROXIMITY_NEGATIVE" flag. */
    	private static int  sWakeLockReleaseFlag;
    	
    	/** Wake lock release method. */
    	private static Method  sRelease;
    	
    	/**
    	 * Order matters: the flags must be read before createWakeLock, which passes sWakelockFlag
    	 * to newWakeLock. The wake lock is static, so each new instance replaces the lock created
    	 * by the previous one.
    	 */
    	public UndocumentedWakeLockStrategy(Context context) {
    		mContext = context;
    		// obtain needed information about internals of the PowerManager class
    		obtainFlagValues();
    		obtainFunctions();
    		
    		// Create proximity wake lock
    		createWakeLock();
    	}
    	
    	/** Creates proximity sensor related wake lock. */
    	private void createWakeLock() {
    		PowerManager pm = (PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE);
    		// Create wake lock with the undocumented flag that
    		// enables proximity sensor.
    		mProximityWakeLock = pm.newWakeLock(sWakelockFlag, "YunGO");
    	}
    	
    	/** Obtain needed PowerManager class fields. */
    	private void obtainFlagValues() {
    		Field field = getWakeLockFlagField();
    		if (field != null) {
    			try {
					// The argument is ignored because the field is static. If reading fails, the
					// flag keeps its default of 0.
					sWakelockFlag = field.getInt(PowerManager.class);
					Log.v(String.format("PROXIMITY_SCREEN_OFF_WAKE_LOCK = %d",
							sWakelockFlag));
				} catch (Exception e) {
					Log.w("Error while reading flag value: " + e);
				}
    		}
    		
    		field = getWakeLockReleaseFlagField();
    		if (field != null) {
    			try {
					sWakeLockReleaseFlag = field.getInt(PowerManager.class);
					Log.v(String.format("WAIT_FOR_PROXIMITY_NEGATIVE = %d",
							sWakeLockReleaseFlag));
				} catch (Exception e) {
					Log.w("Error while reading flag value: " + e);
				}
    		}
    	}
    	
    	/** Obtain needed PowerManager class functions. */
    	private void obtainFunctions() {
    	    sRelease = getReleaseMethod();	
    	}

    	@Override
		public void setEnabled(boolean enabled) {
			if (enabled) {
				// Wake locks are reference-counted by default. The isHeld checks keep acquire and
				// release paired, so repeating the same value does nothing.
				if (!mProximityWakeLock.isHeld()) {
					mProximityWakeLock.acquire();
				}
			} else {
				if (mProximityWakeLock.isHeld()) {
					releaseWakeLock();
				}
			}
		}
		
		/** Release proximity wake lock. */
		private void releaseWakeLock() {
			try {
				// Calls release(int) through reflection, passing the WAIT_FOR_PROXIMITY_NEGATIVE
				// value read from PowerManager. Failures are only logged.
				sRelease.invoke(mProximityWakeLock, sWakeLockReleaseFlag);
			} catch (Exception e) {
				Log.e("Error while releasing proximity wakelock: " + e);
			}
		}
		
		/** @return True if this strategy can be used on current device. */
		public static boolean isSupported() {
			// All three reflective lookups must succeed. If any one is missing, chooseStrategy
			// falls through to the next strategy.
			Field wakeLockFlagField = getWakeLockFlagField();
			Field wakeLockReleaseFlagField = getWakeLockReleaseFlagField();
			Method wakeLockReleaseMethod = getReleaseMethod();
			return wakeLockFlagField != null && wakeLockReleaseFlagField != null &&
					wakeLockReleaseMethod != null;
		}
		
		/** @return Information field for proximity wake lock flag. */
		private static Field getWakeLockFlagField() {
			Field field = null;
			try {
				field = PowerManager.class
						.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
	    	} catch (Exception e) {
				Log.w("PROXIMITY_SCREEN_OFF_WAKE_LOCK obtain error: " + e);
	    	}
			return field;
		}
		
		/** @return Information field for proximity wake lock release flag. */
		private static Field getWakeLockReleaseFlagField() {
			Field field = null;
			try {
				field = PowerManager.class
						.getDeclaredField("WAIT_FOR_PROXIMITY_NEGATIVE");
	    	} catch (Exception e) {
				Log.w("WAIT_FOR_PROXIMITY_NEGATIVE obtain error: " + e);
	    	}
			return field;
		}
		
		/** @return WakeLock release method. */
		private static Method getReleaseMethod() {
			Method method = null;
			try {
				// getMethod finds public methods only, including inherited ones. getDeclaredField,
				// used for the flags, also finds non-public fields, but only those declared on
				// PowerManager itself.
				method = PowerManager.WakeLock.class.getMethod("release",
						int.class);
	    	} catch (Exception e) {
				Log.w("release method obtain error: " + e);
	    	}
			return method;
		}
    };
    
    /**
     * Strategy implementation used for enabling proximity
     * sensor on Android 5.0 and later.
     */
    private static class LollipopScreenControlStrategy implements IProximitySensorStrategy
    {
    	/** Application context used for proximity sensor callbacks. */
    	private Context mContext;
    	/** Proximity sensor listener. */
    	private SensorEventListener mProximitySensorListener;
    	/** Wake lock for full screen support. */
    	private PowerManager.WakeLock mWakeLock;
    	/** Proximity screen-off wake lock. */
    	private static PowerManager.WakeLock mProximityWakeLock;
    	
    	public LollipopScreenControlStrategy(Context context) {
    		mContext = context;
    	}
    	
    	@Override
    	public void setEnabled(boolean enabled) {
    		// setEnabled only toggles the PROXIMITY_SCREEN_OFF_WAKE_LOCK. While that lock is held,
    		// the system blanks the screen itself.
    		acquireProximityWakeLock(enabled);
    	}
    	
    	/** Enable proximity sensor. */
    	private void enableProximitySensor() {
    		SensorManager sensorManager = (SensorManager) mContext
                    .getSystemService(Context.SENSOR_SERVICE);
    		// getDefaultSensor returns null on devices without a proximity sensor.
    		Sensor proximitySensorObj = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);    		
    		if (mProximitySensorListener != null) {
    			// Any earlier listener is unregistered first, so at most one listener stays
    			// registered.
    			sensorManager.unregisterListener(mProximitySensorListener, proximitySensorObj);
    		}
    		mProximitySensorListener = new ProximitySensorListener();
    		boolean status = sensorManager.registerListener(mProximitySensorListener, proximitySensorObj,
    				SensorManager.SENSOR_DELAY_FASTEST);
    		Log.d(String.format("Proximity sensor enabled: %b", status));
    	}
    	
    	/** Disable proximity sensor. */
    	private void disableProximitySensor() {	    		
    		if (mProximitySensorListener != null) {
	    	    SensorManager sensorManager = (SensorManager) mContext
	                    .getSystemService(Context.SENSOR_SERVICE);
	    		Sensor proximitySensorObj = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);  
	    		
	    		sensorManager.unregisterListener(mProximitySensorListener, proximitySensorObj);
	    		mProximitySensorListener = null;
    		}
    		Log.d("Proximity sensor disabled");
    	}
    	
    	/** Enable/disable screen. */
    	private void setScreenEnabled(boolean enable) {
    		Log.v("setScreenEnable: " + enable);
    		PowerManager powerManager = (PowerManager)mContext
                    .getSystemService(Context.POWER_SERVICE);
    		acquireProximityWakeLock(!enable);
    	}
    	
    	/** Enable/disable full screen lock. */
    	private void acquireFullWakeLock(boolean acquire) {
    		PowerManager pm = (PowerManager)mContext
                    .getSystemService(Context.POWER_SERVICE);
    		if (acquire)
    		{
    			if (mWakeLock == null)
    			{
	    			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "YunGO");
	    			mWakeLock.acquire();
    			}
    		} else {
    			if (mWakeLock != null)
    			{
	    			mWakeLock.release();
	    			mWakeLock = null;
    			}
    		}
    	}
    	
    	/** Acquire/release the proximity screen-off wake lock. */
    	private void acquireProximityWakeLock(boolean acquire) {
    		PowerManager pm = (PowerManager)mContext
                    .getSystemService(Context.POWER_SERVICE);
    		if (acquire)
    		{
    			// mProximityWakeLock is static, so this null check prevents a second acquire across
    			// all instances. Release resets it to null, so the next enable creates a new lock.
    			if (mProximityWakeLock == null)
    			{
    				mProximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "YunGO");
    				mProximityWakeLock.acquire();
    				Log.v("Partial wakelock acquired");
    			}
    		} else {
    			if (mProximityWakeLock != null)
    			{
    				mProximityWakeLock.release();
    				mProximityWakeLock = null;
    			}
    		}
    	}
    	
    	/** Proximity sensor listener. */
    	private class ProximitySensorListener implements SensorEventListener {
        	
            private static final float PROXIMITY_SENSOR_SCREEN_TURN_OFF_DISTANCE = 20.0f; 
    		
            @Override
    		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    		@Override
    		public void onSensorChanged(SensorEvent event) {
    			// A reading of exactly 0 counts as near and turns the screen off. Any other value
    			// counts as far.
    			if (event.values[0] == 0) {
    		        setScreenEnabled(false);
    		    } else {
    		    	setScreenEnabled(true);
    		    }
    		}
        }
    }
    
    /** This strategy should be choosen when no strategies are available. */
    private static class DummyWakeLockStrategy implements IProximitySensorStrategy
    {
    	@Override
    	public void setEnabled(boolean enabled) {}
    };
	
	public ProximitySensor(Context context)
	{
		mContext = context;
		
		chooseStrategy();
	}
	
	/** Chooses correct strategy for current environment. */
	private void chooseStrategy()
	{
		// The reflective strategy is tried first, even on Lollipop and later. The dummy strategy
		// ignores every call.
		if (UndocumentedWakeLockStrategy.isSupported()) {
			Log.d("Using undocumented strategy for proximity sensor");
			mStrategy = new UndocumentedWakeLockStrategy(mContext);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Log.d("Using manual screen control strategy for proximity sensor");
			mStrategy = new LollipopScreenControlStrategy(mContext);
		} else {
			mStrategy = new DummyWakeLockStrategy();
		}
	}

    /**
     * True turns proximity blanking on and false turns it off. Every strategy ignores a repeated
     * call with the same value.
     */
    public void setEnabled(boolean enabled) {
		mStrategy.setEnabled(enabled);
	}
}
