/*
 * Exception type carrying a message and an optional cause, which defaults to null.
 */
package capture2

class CaptureException2(message: String, cause: Throwable? = null) : Exception(message, cause)
