/*
 * An Exception subclass that carries only a message, with no cause attached.
 */
package app.session

class InvalidPayloadException(message: String) : Exception(message)
