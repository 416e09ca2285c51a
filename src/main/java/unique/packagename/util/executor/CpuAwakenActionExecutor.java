/*
 * Keeps the CPU awake while the executor has work by tying a partial wake lock to the executing
 * changes from ActionExecutor. The lock is acquired when posting starts work and released when the
 * worker finds the queue empty, and again on destroy. init creates the lock after the worker
 * starts; while the lock is null, acquire and release do nothing.
 */
package unique.packagename.util.executor;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public abstract class CpuAwakenActionExecutor<T> extends ActionExecutor<T> {
    private static final String TAG = CpuAwakenActionExecutor.class.getSimpleName();

    PowerManager.WakeLock mCpuWakeLock;
    private Context mContext;

    public CpuAwakenActionExecutor(Context context) {
        mContext = context;
    }

    @Override
    protected void onExecuting(boolean executing) {
        super.onExecuting(executing);
        if (executing) {
            acquireCpuWakeLock();
        }
        else {
            releaseCpuWakeLock();
        }
    }

    private void acquireCpuWakeLock() {
        if (mCpuWakeLock != null) {
            try {
                // Wake locks are reference counted by default, so each acquire needs a matching
                // release. One call per executing change keeps them paired.
                mCpuWakeLock.acquire();
            }
            catch (Exception e) {
                Log.w(TAG, "error acquiring cpu wake lock: " + e);
            }
        }
    }


    private void releaseCpuWakeLock() {
        if (mCpuWakeLock != null) {
            try {
                mCpuWakeLock.release();
            }
            catch (Exception e) {
                Log.w(TAG, "CpuAwakenActionExecutor error releasing cpu wake lock: " + e);

            }
        }
    }

    @Override
    public synchronized void init() {
        super.init();
        initCpuWakeLock();
    }


    private void initCpuWakeLock() {
        if (mCpuWakeLock == null) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CpuAwakenActionExecutor.class.getName());
        }
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        // Runs after the worker is interrupted. If the executor was already idle the lock was
        // released before, and any exception from this release is caught and logged.
        releaseCpuWakeLock();
    }
}
