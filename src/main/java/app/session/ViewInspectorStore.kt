package app.session

import android.app.Activity
import roots.RootData

/**
 * Lists the roots of the views a cross-platform wrapper draws itself, with the options the wrapper
 * registered. The SDK registers none.
 */
fun interface ViewInspector {
    fun inspect(activity: Activity, options: Map<String, Any?>): List<RootData>?
}

/**
 * Where a wrapper registers its view inspector (the container's getCeStore()). Screen tagging
 * asks it for the new screen's views and falls back to the activity's window roots when no
 * inspector is set or it finds none.
 */
internal class ViewInspectorStore {
    @Volatile
    var viewInspector: ViewInspector? = null

    @Volatile
    var inspectionOptions: Map<String, Any?> = emptyMap()

    fun inspectViews(activity: Activity, inspector: ViewInspector, options: Map<String, Any?>): List<RootData>? =
        inspector.inspect(activity, options)
}
