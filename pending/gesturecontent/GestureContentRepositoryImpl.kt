package gesturecontent

import gesture.GestureData
import java.util.Collections

class GestureContentRepositoryImpl : GestureContentRepository {
    private val gestures: MutableList<GestureData> = Collections.synchronizedList(ArrayList())

    override fun add(gesture: GestureData) {
        gestures.add(gesture)
    }
}
