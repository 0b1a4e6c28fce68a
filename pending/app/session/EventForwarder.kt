package app.session

internal class EventForwarder(private val consumer: ResultCallback) : (Holder) -> Unit {
    override fun invoke(value: Holder) {
        // Each Holder goes to the callback unchanged, on the caller's thread.
        consumer.onResult(value)
    }
}
