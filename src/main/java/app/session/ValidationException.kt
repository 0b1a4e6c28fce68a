/*
 * Exception subclass that carries only a message, with no cause.
 */
package app.session

internal class ValidationException(message: String) : Exception(message)
