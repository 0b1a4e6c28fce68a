package app.session

internal data class Failure3(
    val responseCode: Int?,
    val errorMessage: String,
    val failureKind: ErrorCode,
    val isRetryable: Boolean,
    val exception: Throwable? = null,
    val responseBody: String? = null,
    val responseHeaders: Map<String, List<String>> = emptyMap(),
    val requestUrl: String? = null,
) : Response() {

    /**
     * Prints as Failure(...) instead of Failure3, listing every field, including response body and
     * headers.
     */
    override fun toString() =
        "Failure(responseCode=$responseCode, errorMessage=$errorMessage, failureKind=$failureKind, isRetryable=$isRetryable, exception=$exception, responseBody=$responseBody, responseHeaders=$responseHeaders, requestUrl=$requestUrl)"
}
