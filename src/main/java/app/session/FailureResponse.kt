package app.session

data class FailureResponse(
    val responseCode: Int?,
    val errorMessage: String,
    val failureKind: ErrorCategory,
    val isRetryable: Boolean,
    val exception: Throwable? = null,
    val responseBody: String? = null,
    val responseHeaders: Map<String, String?>? = emptyMap(),
    val requestUrl: String? = null,
) : UploadResponse() {

    /**
     * Prints as Failure(...) instead of FailureResponse, listing every field, including response body and
     * headers.
     */
    override fun toString() =
        "Failure(responseCode=$responseCode, errorMessage=$errorMessage, failureKind=$failureKind, isRetryable=$isRetryable, exception=$exception, responseBody=$responseBody, responseHeaders=$responseHeaders, requestUrl=$requestUrl)"
}
