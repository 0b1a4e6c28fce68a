package app.session

/** What a start executor did with a pending start request. */
internal enum class StartResultStatus { CONSUMED, RETRY_WHEN_READY, DEFERRED_UNTIL_SIGNAL }
