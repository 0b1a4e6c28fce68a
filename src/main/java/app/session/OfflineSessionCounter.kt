package app.session

import com.uxcam.screenaction.log.Verbose

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Manages the offline session sampling counter.
 *
 * Tracks the rolling offline session count (decremented when an offline session is dispatched).
 */
internal class OfflineSessionCounter(
    val preferenceHelper: SharedPrefsWriter,
) {

    val lock = ReentrantLock()

    /**
     * Decrement the current offline session count, never below zero.
     *
     * The read and the write both happen under [lock] so they are atomic.
     *
     * Thread safe to call from any thread.
     */
    fun decrementOfflineSessionCount() {
        // The read and the write share one lock, so two concurrent decrements cannot both read 3
        // and write 2. This only covers callers going through this instance.
        lock.withLock {
            val currentCount = preferenceHelper.getInt("current_offline_session_count")
            // A stored value of zero or below is left unchanged and only logged; the count never
            // goes negative here.
            if (currentCount > 0) {
                val newCount = currentCount - 1
                preferenceHelper.putInt("current_offline_session_count", newCount)
                if (Verbose.verboseEnabled) {
                    if (Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "Decremented offline count: $currentCount → $newCount",
                                Verbose.LogLevel.DEBUG,
                                Verbose.LogTag.DEFAULT,
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } else {
                if (Verbose.verboseEnabled) {
                    if (Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "Attempted to decrement offline count below zero",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.DEFAULT,
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }
}
