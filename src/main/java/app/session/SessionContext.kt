package app.session

import java.io.File

/**
 * One verified session as the lifecycle carries it from verification to stop. A null
 * backendSessionId marks an offline session.
 */
data class SessionContext(
    val localSessionId: String,
    val backendSessionId: String?,
    val verifiedSettings: VerifiedSettings,
    val sessionFolder: File,
    val startTimeMs: Long,
    val videoConfig: VideoSessionConfig?,
    val offlineReason: OfflineReason?,
) {
    val backendSessionMissing: Boolean get() = backendSessionId == null
}
