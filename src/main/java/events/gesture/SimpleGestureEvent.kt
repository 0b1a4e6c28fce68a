/*
 * Gesture event that writes only the base class fields.
 */
package events.gesture

import handlers.SimpleHandler

class SimpleGestureEvent(handler: SimpleHandler) : GestureEvent(handler)
