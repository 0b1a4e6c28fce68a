/*
 * Decorates a FlagListener so its callbacks run on the handler's looper thread, calling it
 * directly when already on that thread and otherwise posting to the handler.
 */
package app.session

import android.os.Handler
import android.os.Looper

class MainThreadListener(
    private val handler: Handler,
    private val listener: FlagListener,
) :
    FlagListener {
    override fun onFlagChanged(localSessionId: String, value: Boolean) {
        if (Looper.myLooper() == handler.looper) {
            listener.onFlagChanged(localSessionId, value)
        } else {
            // The post returns before the listener runs, so delivery is asynchronous.
            handler.post {
                listener.onFlagChanged(localSessionId, value)
            }
        }
    }
}
