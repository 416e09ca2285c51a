/*
 * lock acquires only when the thread does not already hold the lock, so it never nests; unlock
 * releases every hold, e.g. a hold count of 3 drops to 0.
 */
package unique.packagename.util;

import java.util.concurrent.locks.ReentrantLock;

public class SafeLock {

    public static void lock(ReentrantLock lock) {
        if (!lock.isHeldByCurrentThread()) {
            lock.lock();
        }
    }

    public static void unlock(ReentrantLock lock) {
        if (lock.isHeldByCurrentThread()) {
            while (lock.getHoldCount() > 0) {
                lock.unlock();
            }
        }
    }
}
