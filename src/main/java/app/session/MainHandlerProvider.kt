/*
 * Returns a new Handler bound to the main looper on every call.
 */
package app.session

import android.os.Handler
import android.os.Looper

object MainHandlerProvider : Function0<Handler> {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }
}
