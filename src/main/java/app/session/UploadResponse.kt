package app.session

/** How one file upload ended: [UploadSuccess] or [UploadFailure2]. */
sealed class UploadResponse
