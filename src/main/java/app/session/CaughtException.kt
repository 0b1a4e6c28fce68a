/*
 * Holds an exception's name, reason and call stack as plain values.
 */
package app.session

data class CaughtException(
    val name: String,
    val reason: String,
    val callStack: List<Any?>
)
