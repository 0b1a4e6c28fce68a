/*
 * A callback that raises the shared flag on every call, whatever the throwable, including null.
 */
package app.session

import java.util.concurrent.atomic.AtomicBoolean

internal class ErrorFlagSetter(private val flag: AtomicBoolean) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        flag.set(true)
    }
}
