/*
 * Wake-lock-holding executor for Runnables that runs each posted Runnable on the single worker
 * thread.
 */
package unique.packagename.util.executor;

import android.content.Context;

public class CpuAwakenExecutor extends CpuAwakenActionExecutor<Runnable> {

    public CpuAwakenExecutor(Context context) {
        super(context);
    }

    @Override
    public void onExecute(Runnable action) {
        action.run();
    }
}
