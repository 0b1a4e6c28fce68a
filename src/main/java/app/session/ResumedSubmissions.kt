package app.session

/**
 * Submissions to replay on resume, together with their epoch and generation.
 */
data class ResumedSubmissions(
    val epoch: Long,
    val generation: Long,
    val submissions: List<BufferedActivityTag>,
)
