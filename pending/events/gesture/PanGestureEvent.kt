package events.gesture

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.z_2
import handlers.PanHandler

class PanGestureEvent(handler: PanHandler) : GestureEvent(handler) {

  private val x = handler.x
  private val y = handler.y
  private val absoluteX = handler.absoluteX
  private val absoluteY = handler.absoluteY

  override fun addEventData(eventData: WritableMap) {
    // Writes the shared handler fields first, then this class adds its position keys to the same
    // map.
    super.addEventData(eventData)
    with(eventData) {
      putDouble("x", z_2.b(x).toDouble())
      putDouble("y", z_2.b(y).toDouble())
      putDouble("absoluteX", z_2.b(absoluteX).toDouble())
      putDouble("absoluteY", z_2.b(absoluteY).toDouble())
    }
  }
}
