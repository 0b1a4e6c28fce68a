package app.session

internal object TimestampOperation : (Long) -> Unit {
    override fun invoke(value: Long) {
        val provider = SharedInstanceProvider.instance
        val operation = ApplyTimeAction(value)
        // Runs right away once the controller is ready, otherwise it is queued
        if (provider.initialized.get()) {
            operation.invoke(provider.controller.get())
        } else {
            // The action holds the value passed in now, so when it runs later from the queue it
            // applies this timestamp.
            provider.enqueue(operation)
        }
    }
}
