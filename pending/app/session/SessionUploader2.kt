/*
 * Uploads one session through SessionUploadExecutor and passes the outcome to the UploadManager
 * singleton. Success and Failure2 both call onUploadResultAsync with the uploaded data and video
 * values. TerminalFailure calls onSessionTerminal, and SkippedSession defers the upload.
 * SessionNotReady and InvalidSessionInput are only logged. Every branch logs first, and a log line
 * is written only when both the verbose and debug flags are on.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import com.uxcam.service.UploadService

class SessionUploader2(private val service: UploadService, private val sessionId: String) {

    suspend fun upload() {
        val uploader = SessionUploadExecutor(service.applicationContext)
        val result = uploader.uploadSession(sessionId)
        val uploadManager = UploadManager.getInstance()
        when (result) {
            is ExecutionSuccess -> {
                logDebug("[SERVICE] Session upload successful for $sessionId", Verbose.LogLevel.DEBUG)
                // Success reports a null error message, and Failure2 below passes its own message
                // through the same call.
                uploadManager.onUploadResultAsync(true, sessionId, result.dataUploaded, result.videoUploaded, null)
            }

            is Failure2 -> {
                logDebug("[SERVICE] Session upload failed for $sessionId: ${result.errorMessage}", Verbose.LogLevel.WARNING)
                uploadManager.onUploadResultAsync(false, sessionId, result.dataUploaded, result.videoUploaded, result.errorMessage)
            }

            is TerminalFailure -> {
                logDebug("[SERVICE] Terminal failure for session $sessionId: ${result.reason}", Verbose.LogLevel.WARNING)
                uploadManager.onSessionTerminal(sessionId, result.reason)
            }

            is SkippedSession -> {
                logDebug("[SERVICE] Upload skipped for session $sessionId: ${result.reason}", Verbose.LogLevel.DEBUG)
                // A deferral carries the data-uploaded value but no video value, unlike the two
                // result reports above.
                uploadManager.deferUploadAsync(sessionId, result.reason, result.dataUploaded)
            }

            is SessionNotReady -> {
                // No manager call is made here, so the manager records nothing for this session.
                logDebug("[SERVICE] Session $sessionId not ready: ${result.message}", Verbose.LogLevel.DEBUG)
            }

            is InvalidSessionInput -> {
                // This message is fixed text and reads nothing from the result.
                logDebug("[SERVICE] Invalid input for session $sessionId: Session ID is blank", Verbose.LogLevel.WARNING)
            }
        }
    }

    private fun logDebug(message: String, level: Verbose.LogLevel) {
        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(message, level, tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
