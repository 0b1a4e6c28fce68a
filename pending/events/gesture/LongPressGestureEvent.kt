package events.gesture

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.z_2
import handlers.LongPressHandler

class LongPressGestureEvent(handler: LongPressHandler) : GestureEvent(handler) {

  private val x = handler.x
  private val y = handler.y
  private val absoluteX = handler.absoluteX
  private val absoluteY = handler.absoluteY
  private val duration = handler.duration

  override fun addEventData(eventData: WritableMap) {
    super.addEventData(eventData)
    with(eventData) {
      putDouble("x", z_2.b(x).toDouble())
      putDouble("y", z_2.b(y).toDouble())
      putDouble("absoluteX", z_2.b(absoluteX).toDouble())
      putDouble("absoluteY", z_2.b(absoluteY).toDouble())
      // duration is written as an int without z_2.b, unlike the four coordinates above.
      putInt("duration", duration)
    }
  }
}
