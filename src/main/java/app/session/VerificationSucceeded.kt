package app.session

/**
 * Verification succeeded with [settings] for [appKey].
 *
 * @property sessionId Session id, if any.
 * @property timestamp Creation time in milliseconds.
 */
data class VerificationSucceeded(
    val appKey: String,
    val sessionId: String?,
    val settings: VerifiedSettings,
    val isOfflineSession: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
) : UpdateEvent() {
}
