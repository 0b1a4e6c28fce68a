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
}
