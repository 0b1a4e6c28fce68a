package app.session

import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

internal class FileCleanupTask(private val job: Job?, private val cleaner: LogFileManager, private val files: List<File>) {
    suspend fun run() {
        try {
            // Files are handled only after the job ends; exceptions from join other than cancellation are ignored.
            job?.join()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Swallow
        }
        if (DebugLogSupport.isDebugLogEnabled()) {
            files.forEach { (cleaner.uploader as S3FileUploader).upload(it) }
        } else {
            files.forEach { it.delete() }
        }
    }
}
