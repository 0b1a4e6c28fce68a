/*
 * A clock function giving the current wall-clock time in epoch milliseconds.
 */
package app.session

object CurrentTimeClock : Function0<Long> {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
