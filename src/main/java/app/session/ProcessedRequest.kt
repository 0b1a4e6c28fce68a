package app.session

data class ProcessedRequest(
    val result: TagResult,
    val followUp: ScreenTagRequest?,
) {
    /**
     * A Skipped2 result never carries a follow-up request.
     */
    constructor(result: Skipped2) : this(result, null)
}
