package app.session

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** The upload manager's sessions by local id; each change is saved to the session's upload manifest. */
class SessionRegistry : FrameMarker {
    @JvmField
    val sessions = ConcurrentHashMap<String, UploadSession>()

    /** Sets the backend id of a session (created when unknown, its folder taken from [folder]). */
    fun updateBackendSessionId(sessionId: String, backendSessionId: String, folder: File?) {
        val session = sessions.getOrPut(sessionId) { UploadSession(System.currentTimeMillis(), sessionId) }
        if (folder != null && session.sessionFile == null) session.setSessionFile(folder)
        session.backendSessionId = backendSessionId
        ManifestStore.saveManifest(session)
    }

    /** Registers a file in the recorder's tracked paths. */
    fun trackFile(file: File?) {
        if (file != null) FileTracker.instance.addPath(file)
    }

    fun findSession(sessionId: String): UploadSession? = sessions[sessionId]

    /** Leaves a "cancel_session-<reason>" marker in the session's folder, which the uploader reads to cancel it. */
    fun recordCancelReason(sessionId: String, reason: Int) {
        val folder = sessions[sessionId]?.sessionFile ?: File(FileNameProvider.folderPath(sessionId, true))
        if (folder.isDirectory) File(folder, "cancel_session-$reason").createNewFile()
    }

    fun putSession(session: UploadSession) {
        sessions[session.localSessionId] = session
    }

    /** Forgets the session and deletes its manifest. */
    fun removeSession(sessionId: String) {
        sessions.remove(sessionId)
        ManifestStore.deleteManifest(sessionId)
    }

    /** Sets a session's upload state, in memory (when registered) and in its manifest. */
    fun updateState(sessionId: String, state: ScheduleState) {
        sessions[sessionId]?.phase = state
        ManifestStore.updateStatus(sessionId, state)
    }

    /** Takes a session folder out of the recorder's tracked paths. */
    fun releaseFolder(folder: File?) {
        if (folder != null) FileTracker.instance.removePath(folder)
    }

    /** The upload manifests stored in the session folders. */
    fun getRecords(): List<SessionRecord> {
        val root = FileNameProvider.sessionsDirectory(true) ?: return emptyList()
        return File(root).listFiles()?.mapNotNull { ManifestStore.readManifest(File(it, "upload_manifest.json")) }
            ?: emptyList()
    }

    /** An upload session rebuilt from its stored manifest. */
    fun toSession(record: SessionRecord): UploadSession =
        UploadSession(record.createdAt, record.localSessionId).also { record.applyToState(it) }
    /** The registered session, created (and registered) when unknown. */
    fun getOrCreateSession(sessionId: String): UploadSession =
        sessions.getOrPut(sessionId) { UploadSession(System.currentTimeMillis(), sessionId) }

    /** Registers the session and saves its manifest. */
    fun saveSession(session: UploadSession) {
        putSession(session)
        ManifestStore.saveManifest(session)
    }

    /** An offline session (no backend id yet) recorded in [folder]. */
    fun createOfflineState(sessionId: String, folder: File, createdAtMs: Long) {
        val session = sessions.getOrPut(sessionId) { UploadSession(createdAtMs, sessionId) }
        session.setSessionFile(folder)
        ManifestStore.saveManifest(session)
    }

    /** Sets the data file (sessionDir) and marks the data ready; [hasVideo] is kept in retryAllowed. */
    fun setDataFile(sessionId: String, file: File, hasVideo: Boolean) {
        val session = getOrCreateSession(sessionId)
        session.sessionDir = file
        session.uploadInProgress = true
        session.retryAllowed = hasVideo
        ManifestStore.saveManifest(session)
    }

    /** Sets the video file (zipFile), marks the video ready and records whether it is encrypted. */
    fun setVideoFile(sessionId: String, file: File, encrypted: Boolean) {
        val session = getOrCreateSession(sessionId)
        session.zipFile = file
        session.uploadFinished = true
        session.sessionClosed = encrypted
        ManifestStore.saveManifest(session)
    }

    /** Forgets every session in memory (the manifests stay on disk). */
    fun clear() = sessions.clear()
}
