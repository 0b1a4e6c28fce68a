package screenaction

import android.content.res.Resources
import android.graphics.Rect
import android.widget.TextView
import com.uxcam.screenaction.models.UXCamView
import gesture.GestureListener
import snapshotfactory.SnapshotFactory

/**
 * The screen action of a view: its resource entry name (else its class name) as the key, its
 * class as the widget, its area on screen and, unless occluded, its text.
 */
class SnapshotFactoryImpl : SnapshotFactory {
    override fun create(view: UXCamView, occluded: Boolean): GestureListener? {
        val v = view.getView().get() ?: return null
        val location = IntArray(2)
        v.getLocationOnScreen(location)
        val area = Rect(location[0], location[1], location[0] + v.width, location[1] + v.height)
        val widget = v.javaClass.simpleName
        val entryName = if (v.id == android.view.View.NO_ID) null else try {
            v.resources.getResourceEntryName(v.id)
        } catch (e: Resources.NotFoundException) {
            null
        }
        val action = GestureListener(
            viewTag = System.identityHashCode(v),
            key = entryName ?: widget,
            area = area,
            z = v.z,
            viewId = v.id,
            widget = widget,
            path = null,
            indexPath = null,
        )
        if (!occluded && v is TextView) action.text = v.text?.toString()
        return action
    }
}
