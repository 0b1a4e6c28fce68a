package screenaction

import actionsink.ScreenActionSink
import gesture.GestureData
import gesturecontent.GestureContentRepository

/** Keeps each recorded gesture in the repository. */
class GestureContentSink(private val repository: GestureContentRepository) : ScreenActionSink {
    override fun record(gesture: GestureData) {
        repository.add(gesture)
    }
}
