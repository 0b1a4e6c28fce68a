package gesturecontent

import gesture.GestureData

/** The gestures with screen actions recorded in this process. */
interface GestureContentRepository {
    fun add(gesture: GestureData)
}
