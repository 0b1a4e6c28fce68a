package app.session

import com.uxcam.screenaction.log.Verbose

/**
 * Re-schedules pending uploads when the app returns to the foreground. Its work is
 * UploadManager.getInstance().resumeUploads(); the upload orchestration is not in the build yet
 * (it needs ServiceContainer), so for now the request is only logged.
 */
internal object UploadRescheduler {
    fun reschedulePendingUploads() {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            Verbose.logInternal("Pending uploads re-schedule requested", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
        }
    }
}
