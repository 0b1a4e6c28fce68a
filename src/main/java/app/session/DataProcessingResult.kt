package app.session

import java.io.File

/** A session's finished data file, handed to UploadManager.onDataProcessed. */
data class DataProcessingResult(
    val localSessionId: String,
    val sessionFile: File?,
    val backendSessionId: String?,
    val dataFile: File?,
    /** Whether the session records a video (the upload manager's has-video flag, retryAllowed). */
    val encrypted: Boolean,
)
