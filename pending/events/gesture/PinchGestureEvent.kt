package events.gesture

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.z_2
import handlers.PinchHandler

class PinchGestureEvent(handler: PinchHandler) : GestureEvent(handler) {

  private val scale = handler.scale
  private val focalX = handler.focalPointX
  private val focalY = handler.focalPointY
  private val velocity = handler.velocity

  override fun addEventData(eventData: WritableMap) {
    super.addEventData(eventData)
    with(eventData) {
      // scale and velocity go in unchanged; only the focal point passes through z_2.b.
      putDouble("scale", scale)
      putDouble("focalX", z_2.b(focalX).toDouble())
      putDouble("focalY", z_2.b(focalY).toDouble())
      putDouble("velocity", velocity)
    }
  }
}
