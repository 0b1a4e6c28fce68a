/*
 * Exception whose constructor takes the cause first, then the message.
 */
package app.session

class SessionException(cause: Throwable, message: String) : Exception(message, cause)
