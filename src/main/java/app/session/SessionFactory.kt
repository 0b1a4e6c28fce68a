/*
 * Creates a new TrackSlot from the container's current track id on each call.
 */
package app.session

internal class SessionFactory(
    private val serviceLocator: ServiceContainer
) : () -> TrackSlot {
    override fun invoke(): TrackSlot = TrackSlot(
        serviceLocator.trackInfo.trackId
    )
}
