package gesturecontent

import gesture.GestureData

/** Keeps the latest gesture recorded with a screen action. */
class GestureContentRepositoryImpl : GestureContentRepository {
    @Volatile
    var latest: GestureData? = null
        private set

    override fun add(gesture: GestureData) {
        latest = gesture
    }
}
