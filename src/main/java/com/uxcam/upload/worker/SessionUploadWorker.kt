/*
 * Runs one session upload as a WorkManager coroutine job. It reads the session id from the input
 * data and fails the job when the id is absent; otherwise it passes the id to an upload executor
 * built from the application context. If the coroutine is cancelled during the upload, the session
 * is first marked ready for retry on that executor. The cancellation is then rethrown, so
 * WorkManager still records the job as cancelled rather than finished.
 */
package com.uxcam.upload.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.uxcam.screenaction.log.Verbose
import app.session.SessionUploadExecutor
import java.util.concurrent.CancellationException

class SessionUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val executor = SessionUploadExecutor(applicationContext)

    override suspend fun doWork(): Result {
        val sessionId = inputData.getString(KEY_SESSION_ID)
        // A missing key gives null and is treated like a blank id; failure() ends the job without
        // a WorkManager retry.
        if (sessionId.isNullOrBlank()) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[WORKER] Missing session_id input", Verbose.LogLevel.WARNING, tag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return Result.failure()
        }
        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal("", Verbose.LogLevel.DEBUG, tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            executor.executeUpload(sessionId)
        } catch (e: CancellationException) {
            // Hand the cancelled session back to the executor before propagating the cancellation.
            executor.markReadyForRetry(sessionId)
            throw e
        }
        return Result.success()
    }

    companion object {
        const val KEY_SESSION_ID: String = "session_id"
        private const val TAG = "SessionUploadWorker"
    }
}
