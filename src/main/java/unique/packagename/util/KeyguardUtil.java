/*
 * Lets an activity wake the device, show above or dismiss the lock screen, and check whether the
 * keyguard is restricting input. The deprecated instance methods disable the keyguard and later
 * re-enable it through a KeyguardLock kept in a field.
 */
package unique.packagename.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.jalvatra.util.Log;

public class KeyguardUtil {
    private KeyguardManager.KeyguardLock mKeyguardLock;

    /**
     * Wakes the device first, then sets window flags so the activity appears above the lock
     * screen, turns the screen on and keeps it on while visible.
     */
    public static void addUnlockParams(Activity activity){
        kickTheDevice(activity);
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void kickTheDevice(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring turn the screen on; the 500 ms timeout releases
        // the lock by itself, so no release call is needed.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire(500);
    }


    public static void addPermanentUnlockParams(Activity activity){
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }


    public static boolean isScreenLockEnabled(Activity activity) {
        boolean val = false;
        try {
            KeyguardManager km = (KeyguardManager) activity.getSystemService(Activity.KEYGUARD_SERVICE);

            // Any exception, including a missing service, leaves the result false.
            val = km.inKeyguardRestrictedInputMode();
        } catch (Exception e) { /* do nothing */ }
        return val;
    }

    @Deprecated
    protected void enableKeyguard() {
        try {
            // Re-enables only a lock this instance disabled, then drops it so a second call does
            // nothing.
            if (mKeyguardLock != null) {
                mKeyguardLock.reenableKeyguard();
                mKeyguardLock = null;
            }
        } catch (Exception e) {
            Log.e("Problem enabling keyguard", e);
        }
    }

    @Deprecated
    protected void disableKeyguard(Activity activity) {
        try {
            KeyguardManager km = (KeyguardManager) activity.getSystemService(Activity.KEYGUARD_SERVICE);

            mKeyguardLock = km.newKeyguardLock("YunGO");
            mKeyguardLock.disableKeyguard();
        } catch (Exception e){
            Log.e("Problem disabling keyguard", e);
        }
    }
}
