/*
 * Returns the lifecycle handler's recordingPipeline from the owning container, or null if reaching
 * it throws any Exception.
 */
package app.session

internal class SnapshotLoader(private val owner: ServiceContainer) : Function0<SessionStopper?> {

    override fun invoke(): SessionStopper? {
        return try {
            owner.getLifecycleHandler().recordingPipeline
        } catch (e: Exception) {
            null
        }
    }

}
