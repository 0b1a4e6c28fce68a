/*
 * Returns one shared AppStartTracker, created on the first request under the tracker's static
 * lock.
 */
package app.session;

import java.util.concurrent.locks.ReentrantLock;

public abstract class LazyInstance {

    // Double-checked creation of the shared tracker under its lock.
    public static AppStartTracker getInstance() {
        // The unlocked read serves every call after creation without taking the lock.
        AppStartTracker instance = AppStartTracker.instance;
        if (instance == null) {
            ReentrantLock reentrantLock = AppStartTracker.INSTANCE_LOCK;
            reentrantLock.lock();
            try {
                // Read again under the lock, since another thread may have created the tracker
                // after the first check.
                instance = AppStartTracker.instance;
                if (instance == null) {
                    instance = new AppStartTracker();
                    AppStartTracker.instance = instance;
                }
            } finally {
                reentrantLock.unlock();
            }
        }
        return instance;
    }
}
