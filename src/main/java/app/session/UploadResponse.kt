package app.session

/** How one file upload ended: [UploadSuccess] or [FailureResponse]. */
sealed class UploadResponse
