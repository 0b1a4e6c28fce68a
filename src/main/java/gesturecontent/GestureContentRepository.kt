package gesturecontent

import gesture.GestureData

/** Where the gestures recorded with a screen action are kept. */
interface GestureContentRepository {
    fun add(gesture: GestureData)
}
