package app.session

/** Both upload phases of a session went through (SessionUploadExecutor). */
internal data class ExecutionSuccess(
    val dataUploaded: Boolean,
    val videoUploaded: Boolean
) : ExecutionResult()
