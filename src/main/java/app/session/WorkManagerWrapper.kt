/*
 * Schedules session uploads as one-time SessionUploadWorker jobs under one unique name per
 * session. A new enqueue for a session replaces its pending or running job. enqueueUpload and
 * enqueueDelayedUpload build their request through buildUploadRequest, which adds network and
 * battery constraints, exponential backoff and a tag. enqueueExpeditedUpload builds a bare request
 * that may run expedited. Each returns UploadSuccess2 once the work is enqueued, or Failure
 * holding whatever was thrown.
 */
package app.session

import android.content.Context
import android.os.Build

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.workDataOf

import app.network.isMetered

import com.uxcam.screenaction.log.Verbose
import com.uxcam.upload.worker.SessionUploadWorker

import java.util.concurrent.TimeUnit

class WorkManagerWrapper(private val context: Context) {

    /**
     * Obtained once during construction, outside any try block, so constructing this class throws
     * if WorkManager is not initialized.
     */
    private val workManager = WorkManager.getInstance(context)

    fun enqueueUpload(sessionId: String): SessionResult {
        return try {
            val uploadRequest = buildUploadRequest(0, sessionId)

            // Example: session "abc" becomes "session_upload_abc"; REPLACE cancels any existing
            // work with that name before enqueuing.
            val workName = "session_upload_$sessionId"
            workManager.enqueueUniqueWork(
                workName,
                ExistingWorkPolicy.REPLACE,
                uploadRequest
            )

            // Success means only that the work was enqueued, not that the upload ran.
            UploadSuccess2

        } catch (e: Throwable) {
            // Errors are wrapped so Failure always receives an Exception.
            val exception = if (e is Exception) e else Exception(e)
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[WRAPPER] Failed to enqueue upload for session $sessionId: ${exception.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            Failure(exception)
        }
    }

    fun buildUploadRequest(
        delayMs: Long,
        sessionId: String
    ): OneTimeWorkRequest {
        // Any exception thrown here, including one from the non-null assertion below, reaches the
        // callers' catch blocks and becomes a Failure.
        val builder = OneTimeWorkRequestBuilder<SessionUploadWorker>()

        val sdkState = ServiceContainer
        val config = ServiceContainer.getInstance().sessionConfigFlags!!
        // Branch order matters: finished or enabled wins over priority. With priority 1 on a
        // metered network the job needs any connection; on an unmetered one it waits for an
        // unmetered network. The network is checked when the request is built.
        val networkType = when {
            config.finished -> NetworkType.CONNECTED
            config.enabled -> NetworkType.CONNECTED
            config.priority == 1 -> {
                if (context.isMetered()) NetworkType.CONNECTED else NetworkType.UNMETERED
            }
            else -> NetworkType.CONNECTED
        }

        // The job also waits until the battery is not low.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(networkType)
            .setRequiresBatteryNotLow(true)
            .build()

        builder.setConstraints(constraints)

        // Retries the worker requests wait from the library's minimum backoff, and the wait grows
        // exponentially with each attempt.
        builder.setBackoffCriteria(
            BackoffPolicy.EXPONENTIAL,
            WorkRequest.MIN_BACKOFF_MILLIS,
            TimeUnit.MILLISECONDS
        )

        // The worker reads the session id under the key "session_id", the same key the expedited
        // request uses.
        val inputData = workDataOf("session_id" to sessionId)
        builder.setInputData(inputData)
        // The shared tag groups every request built here, so they can be queried or cancelled
        // together.
        builder.addTag("session_upload")

        // A delay of zero or less adds no initial delay; enqueueUpload always passes 0.
        if (delayMs > 0) {
            builder.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
        }

        return builder.build()
    }

    fun enqueueExpeditedUpload(delayMs: Long, sessionId: String): SessionResult {
        return try {
            // Unlike buildUploadRequest, this request has no constraints, no backoff settings and
            // no tag.
            val builder = OneTimeWorkRequestBuilder<SessionUploadWorker>()

            builder.setInputData(workDataOf("session_id" to sessionId))

            // Expedited only on API 31 and above and only without an initial delay. When the
            // expedited quota is used up, the work runs as regular work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && delayMs <= 0) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            // Example: delayMs 5000 gives a regular job after a 5-second delay, while delayMs 0 on
            // API 31 or above gives an expedited job. WorkManager does not accept an initial delay
            // on expedited work.
            if (delayMs > 0) {
                builder.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            }
            val request = builder.build()
            val workName = "session_upload_$sessionId"
            // It shares the work name with the other enqueue methods, so it replaces a regular
            // upload pending for the same session, and a later regular enqueue replaces it.
            workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request)

            UploadSuccess2

        } catch (e: Throwable) {
            val exception = if (e is Exception) e else Exception(e)
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[WRAPPER] Failed to enqueue expedited upload for session $sessionId: ${exception.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            Failure(exception)
        }
    }

    /**
     * Like enqueueUpload, but the constrained request starts only after delayMs milliseconds.
     */
    fun enqueueDelayedUpload(delayMs: Long, sessionId: String): SessionResult {
        return try {
            val uploadRequest = buildUploadRequest(delayMs, sessionId)

            val workName = "session_upload_$sessionId"
            workManager.enqueueUniqueWork(
                workName,
                ExistingWorkPolicy.REPLACE,
                uploadRequest
            )

            UploadSuccess2

        } catch (e: Throwable) {
            val exception = if (e is Exception) e else Exception(e)
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[WRAPPER] Failed to enqueue delayed upload for session $sessionId: ${exception.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            Failure(exception)
        }
    }
}
