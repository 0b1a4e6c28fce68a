/*
 * Two nullable limit counts; maxPendingSessions defaults to null, but maxOfflineVideos must be
 * passed.
 */
package app.session

data class VerifyLimits(
    val maxPendingSessions: Int? = null,
    val maxOfflineVideos: Int?
)
