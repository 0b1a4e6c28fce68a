/*
 * Holds a session's backend id, its stage, and the on-device counts of sessions and videos.
 */
package app.session

data class SessionInfo(
    val backendSessionId: String?,
    val sessionStage: SessionStage = SessionStage.REVERIFY,
    val sessionsPendingOnDevice: Int = 0,
    val videosPendingOnDevice: Int = 0,
    val sessionsRecordedOnDevice: Int = 0,
    val videosRecordedOnDevice: Int = 0
) {
    /**
     * True for the default stage with a null or empty id, while any non-empty id or any other
     * stage gives false.
     */
    fun needsReverify(): Boolean {
        return sessionStage == SessionStage.REVERIFY && backendSessionId.isNullOrEmpty()
    }
}
