/*
 * Supplies two shared coroutine scopes, one on the Default dispatcher and one on IO, each with a
 * SupervisorJob. It also provides a blocking crash-log upload. The upload runs stopSession on the
 * IO scope while the calling thread waits on a latch for at most 1500 ms. It returns true only
 * when the coroutine finishes in time and stopSession reports success.
 */
package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal val defaultScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
internal val ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Sends the crash log and blocks the current thread for up to 1500 ms waiting for the result.
 */
internal fun SessionStopper.uploadCrashLog(crashLog: String): Boolean {
    val latch = CountDownLatch(1)
    val success = AtomicBoolean(false)

    ioScope.launch {
        try {
            success.set(stopSession(null, false, crashLog, false, null))
        } catch (e: Throwable) {
            success.set(false)
        } finally {
            latch.countDown()
        }
    }

    return try {
        val completed = latch.await(1500L.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        completed && success.get()
    } catch (e: InterruptedException) {
        // Restores the interrupt flag so code further up the stack still sees the interruption.
        Thread.currentThread().interrupt()
        false
    }
}
