/*
 * Runs one non-manual plan for a named file, stores whether it succeeded in a shared flag and
 * counts down a latch, so a waiting thread can then read that flag.
 */
package app.session

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

internal class LatchedUploadTask(
  private val uploader: SessionStopper,
  private val fileName: String,
  private val success: AtomicBoolean,
  private val done: CountDownLatch
) {
  suspend fun run() {
    try {
      val ok = PlanExecutor.executePlanWithDefaults(
        stopper = uploader,
        isManual = false,
        crashLog = fileName,
        skipUpload = false,
        listener = null
      )
      success.set(ok)
    } catch (_: Throwable) {
      success.set(false)
    } finally {
      // Counting down in finally releases waiters even when the plan throws, and the flag is
      // already set by then.
      done.countDown()
    }
  }
}
