/*
 * Runs queued actions one at a time on a single background thread, in the order the queue gives,
 * which is FIFO by default. init must come before post or postAtFront, or they throw
 * IllegalStateException. Posting adds to the queue and wakes the worker, which polls under the
 * executor's own monitor and waits while the queue is empty. onExecuting hears when work starts
 * and when the queue runs dry. Subclasses supply onExecute and may swap the queue through
 * createQueue.
 */
package unique.packagename.util.executor;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public abstract class ActionExecutor<T> implements IActionExecutor<T> {

    private static final String TAG = ActionExecutor.class.getSimpleName();


    /**
     * Set during field initialization, before any subclass constructor body runs, so an override
     * of createQueue must not rely on subclass fields.
     */
    private Queue<T> mActions = createQueue();
    private ExecutorThread mExecutorThread;
    /**
     * Changed only by notifyExecuting, so onExecuting fires once per change rather than once per
     * post.
     */
    private boolean mExecuting;
    private T mCurrentAction;

    //create Queue
    protected Queue<T> createQueue() {
        return new LinkedList<T>();
    }

    protected Queue<T> getQueue() {
        return mActions;
    }

    /**
     * Called outside the lock, so posts can go on while an action runs. An exception from
     * onExecute is not caught here or in run, so it ends the worker thread.
     */
    private void execute(final T action) {
        mCurrentAction = action;
        onExecute(action);
        mCurrentAction = null;
    }


    protected void onExecuting(boolean executing) {
    }

    @Override
    public synchronized boolean containsActionsOfType(Class<? extends T> clazz) {
        Iterator<T> iter = mActions.iterator();
        while (iter.hasNext()) {
            T action = iter.next();
            if (isActionOfType(action, clazz)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Also matches subclasses: with clazz Runnable, any action that implements it counts.
     */
    protected boolean isActionOfType(final T action, Class<? extends T> clazz) {
        return clazz.isAssignableFrom(action.getClass());
    }

    @Override
    public synchronized void removeActionsOfType(Class<? extends T> clazz) {
        Iterator<T> iter = mActions.iterator();
        while (iter.hasNext()) {
            T action = iter.next();
            if (isActionOfType(action, clazz)) {
                iter.remove();

            }
        }
    }


    @Override
    public synchronized void post(final T action) {
        if (mExecutorThread == null) {
            throw new IllegalStateException("Executor not inited");
        }
        mActions.offer(action);

        Log.v(TAG, String.format("ActionExecutor post action:%s current:%s total:%d", action, mCurrentAction, mActions.size()));
        startExecuting();
    }


    private synchronized void startExecuting() {
        notifyExecuting(true);
        // Wakes the worker if it is blocked in wait on this same monitor.
        notifyAll();
    }

    private void notifyExecuting(boolean executing) {
        if (mExecuting != executing) {
            mExecuting = executing;
            onExecuting(executing);
        }

    }


    @Override
    public synchronized void postAtFront(final T action) {
        if (mExecutorThread == null) {
            throw new IllegalStateException("Executor not inited");
        }
        // Rebuilds the queue with the new action first: for [a, b], posting x gives [x, a, b].
        Queue<T> oldQueue = mActions;
        mActions = createQueue();
        mActions.offer(action);
        mActions.addAll(oldQueue);

        Log.v(TAG, String.format("ActionExecutor post at front action:%s current:%s total:%d", action, mCurrentAction, mActions.size()));
        startExecuting();
    }


    @Override
    public synchronized void init() {
        startExecutorThread();
    }


    @Override
    public synchronized void destroy() {

        stopExecutorThread();

    }


    private void startExecutorThread() {

        if (mExecutorThread == null) {
            mExecutorThread = new ExecutorThread();
            mExecutorThread.start();
        }
    }


    /**
     * The interrupt wakes a waiting worker; an action already running finishes first. Nulling the
     * field at once makes posts throw right after destroy.
     */
    private void stopExecutorThread() {

        if (mExecutorThread != null) {
            mExecutorThread.interrupt();
            mExecutorThread = null;
        }
    }

    public abstract void onExecute(final T action);


    private class ExecutorThread extends Thread {


        /**
         * Uses the executor instance as its monitor, the one its synchronized methods hold, so
         * wait releases it and notifyAll from post reaches this thread.
         */
        private Object mLock = ActionExecutor.this;

        @Override
        public void run() {
            super.run();
            T action = null;

            while (true) {
                if (isInterrupted()) {
                    break;
                }
                action = waitForAction(action);
                // An interrupt during the wait yields a null action, which must not be executed.
                if (isInterrupted()) {
                    break;
                }
                execute(action);
            }
        }


        private T waitForAction(T action) {
            synchronized (mLock) {
                while (true) {
                    action = mActions.poll();
                    if (action != null) {
                        break;
                    }
                    else {
                        try {
                            // Reports idle before each wait; notifyExecuting fires onExecuting
                            // only when the state changes.
                            notifyExecuting(false);
                            mLock.wait();
                        }
                        catch (InterruptedException e) {
                            // wait clears the interrupt status when it throws, so it is set again
                            // for the checks in run.
                            interrupt();
                            break;
                        }
                    }
                }
            }
            return action;
        }

    }
}
