package app.session

class SendEventCoroutine(
    val client: EventBuffer,
    val sessionId: String,
    val eventName: String,
    val settings: VerificationError
) {

    /**
     * Builds the event from the error's reason and details, then hands it to the client's events.
     */
    suspend operator fun invoke() {
        val event = VerificationFailedEvent(
            sessionId,
            eventName,
            settings.reason,
            settings.details
        )
        client.events.send(event)
    }

}
