/*
 * Creates a RecordingStopHandler per call from the container's pipeline and its current
 * deferred-provider value.
 */
package app.session

internal class PayloadFactory(
    private val container: ServiceContainer
) : (() -> RecordingStopHandler) {
    override fun invoke(): RecordingStopHandler =
        RecordingStopHandler(container.getPipeline(), container.deferredProvider.value)
}
