/*
 * Hover event that writes the handler's isPointerInside, captured at construction, as
 * pointerInside after the common fields.
 */
package events.gesture

import com.facebook.react.bridge.WritableMap
import handlers.HoverHandler

class HoverGestureEvent(handler: HoverHandler) : GestureEvent(handler) {

  private val pointerInside = handler.isPointerInside

  override fun addEventData(eventData: WritableMap) {
    super.addEventData(eventData)
    with(eventData) {
      putBoolean("pointerInside", pointerInside)
    }
  }
}
