package app.privacy

import android.view.View
import android.view.ViewGroup

/**
 * Finds the fields to mask under a root view.
 */
internal interface RenderClock {
    fun findSensitiveFields(
        rootView: ViewGroup,
        activityName: String?,
        blockGestures: Boolean,
        forced: Boolean
    ): Set<View>
}
