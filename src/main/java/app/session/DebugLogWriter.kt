package app.session

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Appends debug log lines to [debugLogFile]. Writes run on an IO scope, one after another.
 */
internal class DebugLogWriter(
    val debugLogFile: File,
    private val filter: LogLevelFilter?
) {

    /**
     * SupervisorJob keeps one failed write from cancelling the scope and the writes queued after
     * it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val lock = ReentrantLock()

    /**
     * Starts completed so the first write has nothing to wait for.
     */
    var lastWriteJob: Job = Job().apply { complete() }

    val flushJob: CompletableJob = Job().apply { complete() }

    @Volatile
    var isClosed = false

    init {
        try {
            debugLogFile.parentFile?.mkdirs()
            debugLogFile.createNewFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Queues [message] to be written after the previous write. Thread-safe.
     * Skipped when [filter] rejects [level] or the writer is closed.
     */
    fun log(message: String, level: LogLevel) {
        if (filter != null && !filter.shouldLog(level)) {
            return
        }

        lock.withLock {
            if (isClosed) return

            val previousJob = lastWriteJob
            // Each write joins the one before it, so lines land in call order on the
            // multi-threaded IO pool.
            lastWriteJob = scope.launch {
                previousJob.join()
                try {
                    debugLogFile.appendText("$message\n")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
