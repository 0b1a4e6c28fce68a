/*
 * Gives each session its own debug log file. start opens a DebugLogWriter in the session folder
 * and launches a cleanup task for the session logs found beside it. stop closes that writer only
 * for the session that is current. The close job from stop is kept in pendingJob, and the next
 * start hands it to the cleanup task along with the files found. Cleanup runs on the IO dispatcher
 * under a SupervisorJob, so one failed cleanup does not cancel the others.
 */
package app.session

import java.io.File
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Owns the per-session [DebugLogWriter] lifecycle. */
internal class LogFileManager(
    val debugLogSupport: LoggerConfig,
    val uploader: ConfigMarker,
    private val s3ConfigResolver: DebugLogSupport,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var logWriter: DebugLogWriter? = null
    private var currentSessionId: String? = null
    private var pendingJob: Job? = null

    fun start(session: SessionContext) {
        val sessionId = session.localSessionId
        val dir = session.sessionFolder
        // Logs are looked up in the parent of the session folder; a folder with no parent yields
        // an empty list.
        val orphaned = dir.parentFile?.let { listSessionLogs(it, sessionId) } ?: emptyList()
        // pendingJob is taken and cleared here, so it reaches at most one cleanup task. If nothing
        // is found, the job is simply dropped.
        val previousJob = pendingJob
        pendingJob = null

        if (orphaned.isNotEmpty()) {
            scope.launch {
                FileCleanupTask(previousJob, this@LogFileManager, orphaned).run()
            }
        }

        currentSessionId = sessionId
        if (!dir.exists()) dir.mkdirs()

        val logFile = File(dir, "UXCamDebugLog.log")
        val basicProvider =
            LogLevelFilter(
                debugLogSupport.config,
                FileSizeSource(logFile),
                debugLogSupport.settingsLogLevelProvider,
            )

        logWriter = DebugLogWriter(logFile, basicProvider)
    }

    fun stop(sessionId: String) {
        // A stop for any session other than the one last started is ignored, so a late stop cannot
        // close a newer writer.
        if (currentSessionId != sessionId) return

        val lw = logWriter
        var job: Job? = null

        if (lw != null) {
            var pending: Job? = null
            // isClosed is checked and set under the writer's lock, so only one caller launches the
            // shutdown. If the writer was already closed, its flushJob is kept instead.
            val alreadyClosed = lw.lock.withLock {
                if (lw.isClosed) {
                    job = lw.flushJob
                    true
                } else {
                    lw.isClosed = true
                    pending = lw.lastWriteJob
                    false
                }
            }

            if (!alreadyClosed) {
                // The shutdown runs on the writer's own scope after its last write job.
                // lastWriteJob must be non-null while the writer is open, or the !! throws inside
                // the coroutine.
                job = lw.scope.launch { SessionStopCoroutine(pending!!, lw).run() }
            }
        }

        // The close job is kept so the next start can pass it to its cleanup task.
        pendingJob = job
        logWriter = null
        currentSessionId = null
    }
}
