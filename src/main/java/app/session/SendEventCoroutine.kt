package app.session

class SendEventCoroutine(
    val client: EventBuffer,
    val sessionId: String,
    val eventName: String,
    val settings: VerificationError
) {

    /**
     * Builds the event from the reason name, the error's message and whether it is retryable, then
     * hands it to the client's events.
     */
    suspend operator fun invoke() {
        val event = VerificationFailed(
            sessionId,
            eventName,
            settings.message,
            settings.retryable
        )
        client.events.emit(event)
    }

}
