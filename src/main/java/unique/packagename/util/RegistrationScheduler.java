/*
 * Keeps at most one pending registration. registerAfter sets an RTC_WAKEUP alarm whose broadcast
 * carries the forceUnregister flag, and registers an in-process receiver for it. When the alarm
 * fires, the receiver clears the pending state, unregisters itself and passes the flag to the
 * listener. cancel removes the alarm and the receiver. Requests made while one is pending are
 * ignored, so the first delay and flag hold until the alarm fires or cancel runs.
 */
package unique.packagename.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvatra.util.Log;

import java.util.Calendar;

/**
 * Schedules a postponed registration using an alarm broadcast
 *
 */
public class RegistrationScheduler {
	private static final int ALARM_INTENT_REQUEST_CODE = 1;
    /**
     * The broadcast action is the class's fully qualified name, which the receiver's filter
     * matches.
     */
    private static final String ACTION_POSTPONED_REGISTER = RegistrationScheduler.class.getName(); 
    private static final String EXTRA_FORCE_UNREGISTER = "force_unregister";

	/**
	 * One receiver instance is registered and unregistered again on each schedule.
	 */
	private final RegistrationSchedulerBroadcastReceiver mReceiver = new RegistrationSchedulerBroadcastReceiver();
    private Context mContext;
    private AlarmManager mAlarmManager;
    private IListener mListener = null;
    private PendingIntent mAlarmIntent;

    public interface IListener {
        void onRegisterRequest(boolean forceUnregister);
    };
    
    public RegistrationScheduler(Context context) {
        mContext = context;
        mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }
    
    public synchronized void setListener(IListener listener) {
    	 mListener = listener;
    }
    
    /**
     * Schedules registration after given time
     */
    public synchronized void registerAfter(long afterInMilliseconds, boolean forceUnregister) {

        // A non-null mAlarmIntent means an alarm is pending; only onNoActiveTimer sets it back to
        // null.
        if (mAlarmIntent == null) {
            try {
                // schedule
            	Log.d(String.format("RegistrationScheduler scheduled registration after %d ms - forceUnregister:%b", afterInMilliseconds, forceUnregister));
                Calendar cal = Calendar.getInstance();
                // The delay is added to wall-clock now and the alarm uses RTC, so changing the
                // device clock shifts when it fires.
                cal.add(Calendar.MILLISECOND, (int)afterInMilliseconds);
                
                Intent intent = new Intent(ACTION_POSTPONED_REGISTER);
                intent.putExtra(EXTRA_FORCE_UNREGISTER, forceUnregister);
                
                // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with this request code
                // and action, so extras from a previous schedule are not reused.
                PendingIntent sender = PendingIntent.getBroadcast(mContext, ALARM_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // The receiver is registered before the alarm is set, so it is in place before the
                // broadcast can arrive.
                mReceiver.register();
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
                
                mAlarmIntent = sender;
            } catch (Exception e) {
            	Log.w("RegistrationScheduler register after error: " + e);
                // Resetting state on failure lets a later registerAfter try again instead of being
                // ignored.
                onNoActiveTimer();
            }

        } else {
        	Log.w("RegistrationScheduler register schedule request ignored - already scheduled");
        }
    }

    public synchronized void cancel() {
        if (mAlarmIntent != null) {
            try {
                mAlarmManager.cancel(mAlarmIntent);
            } catch (Exception e) {
            	Log.w("RegistrationScheduler registration timer cancel error: " + e);
            }
            // Runs even if AlarmManager.cancel throws, so the scheduler ends up idle either way.
            onNoActiveTimer();

            Log.d("RegistrationScheduler registration timer cancelled");
        }
    }

    private void onNoActiveTimer() {
        mAlarmIntent = null;
        mReceiver.unregister();
    }

    /**
     * A receiver registered without a handler is called on the main thread; synchronized stops
     * this from interleaving with registerAfter and cancel.
     */
    private synchronized void onRegisterRequest(boolean forceUnregister) {
        // cancel timer if applicable
        onNoActiveTimer();

        IListener listener = mListener;
        if (listener != null) {
            listener.onRegisterRequest(forceUnregister);
        }
    }

    private class RegistrationSchedulerBroadcastReceiver extends BroadcastReceiver {

        private void register() {
            try { 
	            IntentFilter filter = new IntentFilter(ACTION_POSTPONED_REGISTER);
	        	mContext.registerReceiver(mReceiver, filter);
            }
            catch (Exception e) {
            	Log.w("RegistrationScheduler registering receiver error: " + e);
            }
        }

        private void unregister() {
            try { 
            	mContext.unregisterReceiver(mReceiver);
            }
            catch (Exception e) {
            	Log.w("RegistrationScheduler unregistering receiver error: " + e);
            }
        }

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean forceUnregister = intent.getBooleanExtra(EXTRA_FORCE_UNREGISTER, false);
			onRegisterRequest(forceUnregister);
		}
    };
}
