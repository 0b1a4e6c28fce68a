package occlusion

import android.app.Activity
import android.graphics.Rect
import app.capture.OccludeComposable
import app.transition.TransitionOcclusionRect
import roots.RootData
import java.util.concurrent.ConcurrentHashMap

/**
 * The composables marked occluded, keyed by their identifier. [updateRoots] drops those whose
 * compose view is gone or no longer sits in one of the capture's root windows.
 */
class ComposeOcclusionRepository {
    private val composables = ConcurrentHashMap<Any, OccludeComposable>()

    fun updateRoots(roots: List<RootData>) {
        val rootViews = roots.map { it.view.rootView }
        composables.values.removeIf { composable ->
            val view = composable.view.get()
            view == null || rootViews.none { it === view.rootView }
        }
    }

    fun occludeComposables(): List<OccludeComposable> = composables.values.toList()

    /** The window rects of the composables, as a screen transition keeps them. */
    fun rects(): List<TransitionOcclusionRect> = composables.values.map {
        TransitionOcclusionRect(
            Rect(
                (it.parentX + it.x).toInt(), (it.parentY + it.y).toInt(),
                (it.parentX + it.right).toInt(), (it.parentY + it.bottom).toInt()
            ),
            blockGestures = true
        )
    }

    /** Drops the composables shown in [activity]'s window. */
    fun releaseFor(activity: Activity) {
        val decor = activity.window.peekDecorView() ?: return
        composables.values.removeIf { it.view.get()?.rootView === decor.rootView }
    }
}
