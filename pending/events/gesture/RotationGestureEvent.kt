package events.gesture

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.z_2
import handlers.RotationHandler

class RotationGestureEvent(handler: RotationHandler) : GestureEvent(handler) {

  private val rotation = handler.rotation
  private val anchorX = handler.anchorX
  private val anchorY = handler.anchorY
  private val velocity = handler.velocity

  override fun addEventData(eventData: WritableMap) {
    super.addEventData(eventData)
    with(eventData) {
      // rotation and velocity are written as read; only the anchor coordinates pass through z_2.b.
      putDouble("rotation", rotation)
      putDouble("anchorX", z_2.b(anchorX).toDouble())
      putDouble("anchorY", z_2.b(anchorY).toDouble())
      putDouble("velocity", velocity)
    }
  }
}
