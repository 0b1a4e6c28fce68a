/*
 * Creates a single Holder from HolderFactory on a dedicated daemon thread and delivers it to
 * callbacks. The first whenReady call queues its callback and starts creation, while callers that
 * arrive before it finishes are only queued. When creation finishes, each queued callback runs on
 * the init thread with the result. Later callers are called back at once on their own thread with
 * the stored value. A factory failure still marks initialization done, so there is no retry and
 * every callback gets null.
 */
package app.session

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ScreenVideoControllerProvider {

    private val controllerFactory: () -> Holder = HolderFactory
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ScreenVideoController-Init").apply {
            isDaemon = true
        }
    }

    private val controller = AtomicReference<Holder?>()
    private val initializing = AtomicBoolean(false)
    private val initialized = AtomicBoolean(false)
    private val pendingCallbacks = mutableListOf<(Holder?) -> Unit>()
    private val lock = ReentrantLock()

    fun whenReady(callback: (Holder?) -> Unit) {
        var currentController: Holder? = null
        var notifyNow = true
        var startInitialization = false
        lock.withLock {
            if (initialized.get()) {
                currentController = controller.get()
            } else {
                pendingCallbacks.add(callback)
                notifyNow = false
                // Only the caller that flips initializing from false to true submits the job;
                // concurrent callers just leave their callback in the queue.
                if (initializing.compareAndSet(false, true)) {
                    startInitialization = true
                    notifyNow = false
                }
            }
        }

        // Outside the lock: only call back directly once initialization has finished
        if (notifyNow) {
            if (initialized.get()) {
                callback(currentController)
            }
            return
        }

        if (!startInitialization) {
            return
        }

        executorService.submit {
            try {
                val newController = controllerFactory()
                controller.set(newController)
                // This is set before the queue is drained. A whenReady call arriving after this
                // point sees initialized under the lock and is called back directly, while earlier
                // callers are already in the copied list.
                initialized.set(true)

                val callbacks = lock.withLock {
                    val copy = pendingCallbacks.toList()
                    pendingCallbacks.clear()
                    copy
                }

                // Callbacks run outside the lock, so a slow one does not block other whenReady
                // callers. A callback that throws is logged without stopping the rest.
                for (cb in callbacks) {
                    try {
                        cb(newController)
                    } catch (e: Exception) {

                        logError("Error in initialization callback", e)
                    }
                }
            } catch (e: Exception) {

                logError("Failed to initialize ScreenVideoController", e)

                initialized.set(true)
                val callbacks = lock.withLock {
                    val copy = pendingCallbacks.toList()
                    pendingCallbacks.clear()
                    copy
                }
                for (cb in callbacks) {
                    try {
                        cb(null)
                    } catch (e2: Exception) {

                        logError("Error in failure callback", e2)
                    }
                }
            } finally {
                // Clearing this flag does not allow a second start, because initialized has
                // already been set on both paths.
                initializing.set(false)
            }
        }
    }

    companion object {
        internal val consistentInstance = AtomicReference<ScreenVideoControllerProvider?>()

        /**
         * Sends an "[ Exception ]" event tagged with this class as the site, and with the message
         * joined to the exception's message as the reason.
         */
        private fun logError(message: String, e: Exception) {
            val tags = HashMap<String, String>()
            val event = "[ #event# ]".replace("#event#", "Exception")
            tags["site_of_error"] = "ScreenVideoControllerProvider"
            tags["reason"] = "$message: ${e.message}"
            UxLogger.logError(event, tags)
        }
    }
}
