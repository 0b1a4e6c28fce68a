package app.session

/**
 * Execution failed.
 */
data class Failure(
    val errorMessage: String,
    val dataUploaded: Boolean,
    val videoUploaded: Boolean
) : ExecutionResult()
