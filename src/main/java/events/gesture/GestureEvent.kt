/*
 * Base for gesture events. It copies the handler's pointer count, tag, state and pointer type when
 * constructed, so later handler changes do not reach the map. Subclasses add their own keys after
 * calling super.
 */
package events.gesture

import com.facebook.react.bridge.WritableMap
import handlers.GestureHandler

abstract class GestureEvent(handler: GestureHandler) {

  private val numberOfPointers = handler.numberOfPointers
  private val handlerTag = handler.tag
  private val state = handler.state
  private val pointerType = handler.pointerType

  open fun addEventData(eventData: WritableMap) {
    with(eventData) {
      putInt("numberOfPointers", numberOfPointers)
      putInt("handlerTag", handlerTag)
      putInt("state", state)
      putInt("pointerType", pointerType)
    }
  }
}
