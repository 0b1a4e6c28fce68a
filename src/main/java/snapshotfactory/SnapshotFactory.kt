package snapshotfactory

import com.uxcam.screenaction.models.UXCamView
import gesture.GestureListener

/** Makes the screen action of a plain (non-compose) view. */
interface SnapshotFactory {
    /** Null when the view is gone; an [occluded] view's text is left out. */
    fun create(view: UXCamView, occluded: Boolean): GestureListener?
}
