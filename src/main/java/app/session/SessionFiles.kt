package app.session

import app.session.FileNameProvider

import java.io.File
import java.io.IOException

/**
 * Classifies files in the session directory by session state.
 */
object SessionFiles {
    /**
     * True iff [file] lies in a direct child directory of the session directory whose
     * session is queued, or is the session of the pending cancel on [LifecycleManager].
     *
     * Returns `false` when there is no session directory or [file] is not inside it.
     */
    fun isActiveSessionFile(file: File): Boolean {
        // No session directory means no file can be active.
        val sessionDir = FileNameProvider.sessionsDirectory(true) ?: return false
        val activeSessionDir = File(sessionDir)
        val activeId =
            findActiveSessionDirName(file, activeSessionDir) ?: return false
        // An empty directory name is never treated as a session.
        if (activeId.isEmpty()) return false

        val queued =
            try {
                // A lookup failure counts as not queued.
                BackendSessionStore.getContext()?.let { CancelRegistry(it).loadCancelledSessions().containsKey(activeId) } == true
            } catch (_: Exception) {
                false
            }

        val cancelPending =
            LifecycleManager.instance?.let { mgr ->
                val s = mgr.pendingCancel
                // Matches only a SessionRequested for the same local session id. No manager instance
                // yields false.
                activeId.isNotEmpty() && s is SessionRequested && s.localSessionId == activeId
            } ?: false

        return queued || cancelPending
    }

    private fun findActiveSessionDirName(
        file: File,
        activeSessionDir: File,
    ): String? {
        // Walks up from the file (or the directory itself) to the first ancestor whose parent is
        // the session directory. For example, <sessionDir>/abc/video/1.mp4 yields "abc".
        return generateSequence(if (file.isDirectory) file else file.parentFile) { it.parentFile }
            .firstNotNullOfOrNull { dir ->
                val parentFile = dir.parentFile ?: return@firstNotNullOfOrNull null
                val belongsToSessionDir =
                    try {
                        // Canonical paths resolve symlinks and relative segments. If that fails,
                        // plain path equality is used instead.
                        parentFile.canonicalFile == activeSessionDir.canonicalFile
                    } catch (e: IOException) {
                        parentFile == activeSessionDir
                    }
                if (belongsToSessionDir) dir.name else null
            }
    }
}
