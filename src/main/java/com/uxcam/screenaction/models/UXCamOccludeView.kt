package com.uxcam.screenaction.models

import android.view.View
import java.lang.ref.WeakReference

/**
 * A view to occlude in the recording, held weakly so it can leave the hierarchy.
 */
class UXCamOccludeView(val isManual: Boolean) {
    var view: WeakReference<View> = WeakReference(null)
    var stopTrackingGestures: Boolean = false
    var activityName: String? = null
}
