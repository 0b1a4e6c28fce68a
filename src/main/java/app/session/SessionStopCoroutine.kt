/*
 * Waits for a job to finish and then cancels the owner's scope, whether the wait succeeds, fails
 * or is cancelled.
 */
package app.session

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

internal class SessionStopCoroutine(
    private val session: Job,
    private val owner: DebugLogWriter
) {
    suspend fun run() {
        try {
            this.session.join()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on every exit path, including cancellation.
            this.owner.scope.cancel()
        }
    }
}
