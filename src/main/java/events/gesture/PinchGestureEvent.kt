/*
 * Pinch event that copies scale, focal point and velocity from the handler at construction. It
 * writes them after the common fields under the keys scale, focalX, focalY and velocity.
 */
package events.gesture

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.PixelUtil
import handlers.PinchHandler

class PinchGestureEvent(handler: PinchHandler) : GestureEvent(handler) {

  /**
   * All four values are fixed once the event is built, even if the handler keeps updating.
   */
  private val scale = handler.scale
  private val focalX = handler.focalPointX
  private val focalY = handler.focalPointY
  private val velocity = handler.velocity

  override fun addEventData(eventData: WritableMap) {
    super.addEventData(eventData)
    with(eventData) {
      // scale and velocity go in unchanged; only the focal point passes through PixelUtil.toDIPFromPixel.
      putDouble("scale", scale)
      putDouble("focalX", PixelUtil.toDIPFromPixel(focalX).toDouble())
      putDouble("focalY", PixelUtil.toDIPFromPixel(focalY).toDouble())
      putDouble("velocity", velocity)
    }
  }
}
