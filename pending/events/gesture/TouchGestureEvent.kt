package events.gesture

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.z_2
import handlers.TouchHandler

class TouchGestureEvent(handler: TouchHandler) : GestureEvent(handler) {

  private val x = handler.x
  private val y = handler.y
  private val absoluteX = handler.absoluteX
  private val absoluteY = handler.absoluteY

  override fun addEventData(eventData: WritableMap) {
    super.addEventData(eventData)
    with(eventData) {
      // Same position keys, with the same z_2.b conversion, as the pan and tap events.
      putDouble("x", z_2.b(x).toDouble())
      putDouble("y", z_2.b(y).toDouble())
      putDouble("absoluteX", z_2.b(absoluteX).toDouble())
      putDouble("absoluteY", z_2.b(absoluteY).toDouble())
    }
  }
}
