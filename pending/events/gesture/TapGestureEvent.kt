package events.gesture

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.z_2
import handlers.TapHandler

class TapGestureEvent(handler: TapHandler) : GestureEvent(handler) {

  /**
   * Positions are captured at construction, like the base fields, so the event keeps the
   * coordinates it was built with.
   */
  private val x = handler.x
  private val y = handler.y
  private val absoluteX = handler.absoluteX
  private val absoluteY = handler.absoluteY

  override fun addEventData(eventData: WritableMap) {
    super.addEventData(eventData)
    with(eventData) {
      putDouble("x", z_2.b(x).toDouble())
      putDouble("y", z_2.b(y).toDouble())
      putDouble("absoluteX", z_2.b(absoluteX).toDouble())
      putDouble("absoluteY", z_2.b(absoluteY).toDouble())
    }
  }
}
