package actionsink

import gesture.GestureData

/** Takes the gestures that got a screen action (GestureTracker's gesture recorder). */
interface ScreenActionSink {
    fun record(gesture: GestureData)
}
