package app.session

/**
 * Span of time a particular screen name was active.
 */
data class ScreenSpan(
    val screenName: String,
    val startSeconds: Float,
    val endSeconds: Float?
)
