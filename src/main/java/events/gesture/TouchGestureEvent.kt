/*
 * Touch event that copies local and absolute position from the handler when constructed. It emits
 * them after the common fields written by GestureEvent.
 */
package events.gesture

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.PixelUtil
import handlers.TouchHandler

class TouchGestureEvent(handler: TouchHandler) : GestureEvent(handler) {

  /**
   * Captured in pixels at construction; addEventData may run any number of times and reports
   * identical values.
   */
  private val x = handler.x
  private val y = handler.y
  private val absoluteX = handler.absoluteX
  private val absoluteY = handler.absoluteY

  override fun addEventData(eventData: WritableMap) {
    super.addEventData(eventData)
    with(eventData) {
      // Same position keys, with the same PixelUtil.toDIPFromPixel conversion, as the pan and tap events.
      putDouble("x", PixelUtil.toDIPFromPixel(x).toDouble())
      putDouble("y", PixelUtil.toDIPFromPixel(y).toDouble())
      putDouble("absoluteX", PixelUtil.toDIPFromPixel(absoluteX).toDouble())
      putDouble("absoluteY", PixelUtil.toDIPFromPixel(absoluteY).toDouble())
    }
  }
}
