package gesture

import android.graphics.Rect
import com.uxcam.screenaction.models.UXCamView
import org.json.JSONObject

/**
 * One screen action: an element a gesture can land on (a compose node or a collected view), with
 * its key, click area and the view it targets.
 */
class GestureListener(
    val viewTag: Int,
    val key: String,
    val area: Rect?,
    val z: Float,
    val viewId: Int,
    val widget: String,
    val path: String?,
    val indexPath: String?,
) {
    var text: String? = null
    var type: Int = 0
    var view: UXCamView? = null

    fun getName(): String = key

    fun getId(): Int = viewId

    fun getBounds(): Rect? = area

    fun getJson(): JSONObject =
        JSONObject().apply {
            put("viewTag", viewTag)
            put("key", key)
            area?.let { put("area", "${it.left},${it.top},${it.right},${it.bottom}") }
            put("z", z.toDouble())
            put("viewId", viewId)
            put("widget", widget)
            put("path", path)
            put("indexPath", indexPath)
            put("text", text)
            put("type", type)
        }
}
