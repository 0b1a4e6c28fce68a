package app.session

/**
 * Execution failed.
 */
data class Failure2(
    val errorMessage: String,
    val dataUploaded: Boolean,
    val videoUploaded: Boolean
) : ExecutionResult()
