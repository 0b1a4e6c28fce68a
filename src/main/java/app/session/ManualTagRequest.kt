package app.session

import android.app.Activity
import com.uxcam.datamodel.UXConfig

/**
 * Equality compares configuration, userProperties and activity; activity may be null.
 */
data class ManualTagRequest(
    val configuration: UXConfig,
    val userProperties: Map<*, *>?,
    val activity: Activity?
) : Trigger() {
    override fun toString(): String =
        "Manual(configuration=$configuration, userProperties=$userProperties, activity=$activity)"

    /** The same request holding [activity] instead, so a pending start keeps no strong reference. */
    fun withActivity(activity: Activity?): ManualTagRequest = copy(activity = activity)
}
