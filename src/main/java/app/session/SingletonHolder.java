/*
 * Holds one static, volatile `CodecSelector` slot and a shared `ReentrantLock`.
 */
package app.session;

import java.util.concurrent.locks.ReentrantLock;

public abstract class SingletonHolder {
    public static final ReentrantLock lock = new ReentrantLock();
    public static volatile CodecSelector instance;
}
