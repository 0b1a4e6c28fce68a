package app.session

/**
 * The SDK's log level; [value] is its number (the verify response's "logLevel"): a line is kept
 * while its number is at most the threshold, so ERROR passes every threshold and DEBUG only 4.
 */
enum class LogLevel(val value: Int) { ERROR(1), WARNING(2), INFO(3), DEBUG(4) }
