/*
 * Reports the current debug log file's length in bytes, or 0 when the session manager has no log
 * writer.
 */
package app.session

internal class FileSizeProvider(val writerProvider: SessionManagerHolder) : SizeSource {
    override fun size(): Long {
        val writer = writerProvider.sessionManager.logWriter
        return if (writer != null) writer.debugLogFile.length() else 0L
    }
}
