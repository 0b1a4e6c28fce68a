package app.session

/** How the upload of one session ended (SessionUploadExecutor). */
sealed class ExecutionResult
