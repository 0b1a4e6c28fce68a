/*
 * Returns wall-clock time in milliseconds since the epoch on each invocation.
 */
package app.session

object CurrentTimeMillisProvider : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
