package app.framelock

/** Where a WebView stands with its first geometry answer. */
internal enum class AnswerState { ANSWERED, PENDING, EXPIRED }
