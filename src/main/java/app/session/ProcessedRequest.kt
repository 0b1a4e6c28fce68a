package app.session

data class ProcessedRequest(
    val result: TagResult,
    val followUp: ScreenTagRequest?,
) {
    /**
     * A TagSkipped result never carries a follow-up request.
     */
    constructor(result: TagSkipped) : this(result, null)
}
