/*
 * Pan event that snapshots local and absolute position at construction. It writes them after the
 * common fields, each converted from pixels to DIP and widened to Double.
 */
package events.gesture

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.PixelUtil
import handlers.PanHandler

class PanGestureEvent(handler: PanHandler) : GestureEvent(handler) {

  private val x = handler.x
  private val y = handler.y
  private val absoluteX = handler.absoluteX
  private val absoluteY = handler.absoluteY

  override fun addEventData(eventData: WritableMap) {
    // super runs first, so the shared keys appear in every map before the position keys.
    super.addEventData(eventData)
    with(eventData) {
      putDouble("x", PixelUtil.toDIPFromPixel(x).toDouble())
      putDouble("y", PixelUtil.toDIPFromPixel(y).toDouble())
      putDouble("absoluteX", PixelUtil.toDIPFromPixel(absoluteX).toDouble())
      putDouble("absoluteY", PixelUtil.toDIPFromPixel(absoluteY).toDouble())
    }
  }
}
