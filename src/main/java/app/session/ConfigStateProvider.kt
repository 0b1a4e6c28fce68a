/*
 * Returns the container's deferred service value each time it is invoked.
 */
package app.session

internal object ConfigStateProvider : () -> RecordingStopHandler {
    override fun invoke(): RecordingStopHandler = ServiceContainer.getInstance().deferredService.value
}
