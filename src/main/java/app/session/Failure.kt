/*
 * A session result that wraps the exception that caused a failure.
 */
package app.session

internal data class Failure(val exception: Exception) : SessionResult()
