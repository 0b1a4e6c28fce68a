/*
 * Rotation event that captures rotation, anchor point and velocity from the handler at
 * construction. It writes them under rotation, anchorX, anchorY and velocity, following the shared
 * fields from GestureEvent.
 */
package events.gesture

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.PixelUtil
import handlers.RotationHandler

class RotationGestureEvent(handler: RotationHandler) : GestureEvent(handler) {

  /**
   * Snapshot taken in the constructor, so writing the map later reports the values at creation.
   */
  private val rotation = handler.rotation
  private val anchorX = handler.anchorX
  private val anchorY = handler.anchorY
  private val velocity = handler.velocity

  override fun addEventData(eventData: WritableMap) {
    super.addEventData(eventData)
    with(eventData) {
      // rotation and velocity are written as read; only the anchor coordinates pass through PixelUtil.toDIPFromPixel.
      putDouble("rotation", rotation)
      putDouble("anchorX", PixelUtil.toDIPFromPixel(anchorX).toDouble())
      putDouble("anchorY", PixelUtil.toDIPFromPixel(anchorY).toDouble())
      putDouble("velocity", velocity)
    }
  }
}
