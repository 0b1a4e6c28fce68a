package app.session

import android.os.Handler
import android.os.HandlerThread
import android.view.View
import android.view.Window
import java.util.Collections
import java.util.WeakHashMap

/** Puts a frame-metrics listener on the window of the resumed activity's decor view, once per window. */
internal class JankCollector {
    private val windows: MutableSet<Window> = Collections.newSetFromMap(WeakHashMap())
    private val handler by lazy { Handler(HandlerThread("FrameMetrics").apply { start() }.looper) }

    fun addOnFrameMetricsAvailableListener(decorView: View, listener: Window.OnFrameMetricsAvailableListener) {
        // A decor view does not tell its window; the activity in front (just resumed) owns it.
        val window = BackendSessionStore.currentActivity()?.window?.takeIf { it.peekDecorView() === decorView } ?: return
        synchronized(windows) {
            if (!windows.add(window)) return
        }
        window.addOnFrameMetricsAvailableListener(listener, handler)
    }
}
