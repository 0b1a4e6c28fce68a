package app.session

import kotlinx.coroutines.cancel
import coroutines.w1_2

class SessionStopCoroutine(
    private val session: w1_2,
    private val owner: DebugLogWriter
) {
    suspend fun run() {
        try {
            this.session.x0()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The owner's scope is cancelled even if the session call throws.
            this.owner.scope.cancel()
        }
    }
}
