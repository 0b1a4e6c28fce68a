/*
 * Long-press event that snapshots the local position, absolute position and duration from the
 * handler at construction. Its map holds the common fields first, then the four coordinates
 * converted from pixels to DIP and widened to Double, then the duration.
 */
package events.gesture

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.PixelUtil
import handlers.LongPressHandler

class LongPressGestureEvent(handler: LongPressHandler) : GestureEvent(handler) {

  /**
   * Positions are held in pixels; conversion happens only when the map is written.
   */
  private val x = handler.x
  private val y = handler.y
  private val absoluteX = handler.absoluteX
  private val absoluteY = handler.absoluteY
  private val duration = handler.duration

  override fun addEventData(eventData: WritableMap) {
    super.addEventData(eventData)
    with(eventData) {
      putDouble("x", PixelUtil.toDIPFromPixel(x).toDouble())
      putDouble("y", PixelUtil.toDIPFromPixel(y).toDouble())
      putDouble("absoluteX", PixelUtil.toDIPFromPixel(absoluteX).toDouble())
      putDouble("absoluteY", PixelUtil.toDIPFromPixel(absoluteY).toDouble())
      // duration is written as an int without PixelUtil.toDIPFromPixel, unlike the four coordinates above.
      putInt("duration", duration)
    }
  }
}
