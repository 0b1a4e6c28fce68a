/*
 * Builds a new GestureTracker on every call from the container's screen tracker and view scanner.
 */
package app.session

internal class RecordingSessionFactory(private val owner: ServiceContainer) : () -> GestureTracker {
    override fun invoke(): GestureTracker {
        return GestureTracker(owner.screenActionModule.getScreenTracker(), owner.viewScanner())
    }
}
