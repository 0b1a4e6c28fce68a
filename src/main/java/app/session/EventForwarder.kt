package app.session

import gesture.GestureListener

internal class EventForwarder(private val consumer: ResultCallback) : (GestureListener?) -> Unit {
    override fun invoke(value: GestureListener?) {
        // Each screen action goes to the callback unchanged, on the caller's thread.
        consumer.onResult(value)
    }
}
