package app.session

import java.util.concurrent.atomic.AtomicInteger

/**
 * Request ids held while a screen tag is resolved and dispatched or waits for window focus. count
 * is the number of holds, so a non-zero count means tagging work is pending.
 */
internal class TagLimiter {
    private val held = HashMap<Long, Int>()
    val count = AtomicInteger(0)

    @Synchronized
    fun acquire(key: Long) {
        held[key] = (held[key] ?: 0) + 1
        count.incrementAndGet()
    }

    /**
     * A key that is not held is ignored.
     */
    @Synchronized
    fun release(key: Long) {
        val holds = held[key] ?: return
        if (holds <= 1) held.remove(key) else held[key] = holds - 1
        count.decrementAndGet()
    }

    @Synchronized
    fun clear() {
        held.clear()
        count.set(0)
    }
}
