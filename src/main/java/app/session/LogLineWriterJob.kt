package app.session

import kotlinx.coroutines.Job

/**
 * Waits for [job] to finish, then appends a single line to the session debug log file.
 */
internal class LogLineWriterJob(
    private val job: Job,
    private val writer: DebugLogWriter,
    private val line: String,
) {
    suspend fun run() {
        try {
            // join() throws only if this coroutine is cancelled while waiting; the line is then
            // not written. A failure of the awaited job itself does not stop the write.
            job.join()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        try {
            writer.debugLogFile.appendText(line + "\n")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
