package app.semantics

import android.util.Log
import java.lang.reflect.Method
import screenaction.ComposeFlag
import screenaction.ComposeSemanticsMethodProvider
import gesture.GestureListener
import roots.RootData

/**
 * Invokes the Compose semantics tracker through reflection, so a missing Compose runtime only
 * yields an empty result.
 */
object ComposeTrackerInvoker {
    private const val TAG = "ComposeTrackerInvoker"

    private val invokerMethod: Method? by lazy(ComposeSemanticsMethodProvider)

    /**
     * Returns the list of [GestureListener] instances extracted from the given [RootData] view hierarchy, or an empty
     * list if Compose support is unavailable or the invocation fails.
     */
    @JvmStatic
    fun invokeCollectScreenActions(viewRoot: RootData, screenTag: String, isAndroidViewRoot: Boolean): List<GestureListener> {
        // The availability flag is read on every call, before any reflection.
        if (!ComposeFlag.enabled.value) return emptyList()
        val method = invokerMethod ?: return emptyList()
        // runCatching also catches Errors such as NoClassDefFoundError. The null receiver means
        // the target must be a static method, and a non-list result becomes an empty list.
        return runCatching {
            (method.invoke(null, viewRoot, screenTag, isAndroidViewRoot) as? List<GestureListener>)
                ?: emptyList()
        }.getOrElse { e ->
            when (e) {
                is NoClassDefFoundError ->
                    Log.w(TAG, "Compose classes not found at runtime: ${e.message}")
                is ClassNotFoundException ->
                    Log.w(TAG, "Compose helper class not found: ${e.message}")
                else ->
                    Log.e(TAG, "Failed to invoke Compose tracker", e)
            }
            // Failures are only logged, so callers cannot tell them apart from a screen with no
            // elements.
            emptyList()
        }
    }
}
