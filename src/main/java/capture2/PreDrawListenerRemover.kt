/*
 * Detaches a pre-draw listener from a view held only weakly, so the remover does not keep the view
 * alive.
 */
package capture2

import android.view.View
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

internal class PreDrawListenerRemover(
    view: View,
    private val listener: ViewTreeObserver.OnPreDrawListener,
) {
    private val viewRef = WeakReference(view)

    fun detachListener() {
        val view = viewRef.get() ?: return
        // Acts only on a live observer, and any exception from removal is swallowed.
        view.viewTreeObserver.takeIf { it.isAlive }?.let { observer ->
            try {
                observer.removeOnPreDrawListener(listener)
            } catch (_: Exception) {
            }
        }
    }
}
