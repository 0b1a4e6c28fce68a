package app.session

import android.content.Context

/**
 * One backend cancel of a session that a cancel_session marker asked for: [reason] is the
 * marker's [CancelReason.code]. The outcome goes to [onSuccess] or [onFailure].
 */
internal class CancelSessionJob(
    private val context: Context,
    private val reason: Int,
    private val backendSessionId: String,
    private val onSuccess: () -> Unit,
    private val onFailure: (Exception) -> Unit,
) {
    suspend fun run() {
        val cancelReason = CancelReason.values().firstOrNull { it.code == reason }
        if (cancelReason == null) {
            onFailure(IllegalArgumentException("Unknown cancel reason $reason"))
            return
        }
        SessionCanceller(context).cancelSession(backendSessionId, cancelReason)
            .onSuccess { onSuccess() }
            .onFailure { onFailure(it as? Exception ?: Exception(it)) }
    }
}
