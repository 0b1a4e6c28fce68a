package app.session

/** Re-schedules pending uploads when the app returns to the foreground. */
internal object UploadRescheduler {
    fun reschedulePendingUploads() {
        UploadManager.getInstance().triggerUpload()
    }
}
