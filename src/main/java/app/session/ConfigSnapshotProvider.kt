/*
 * Yields the lifecycle handler's session gateway when it is a StateMarker; otherwise, or on any
 * exception, null.
 */
package app.session

internal class ConfigSnapshotProvider(private val owner: ServiceContainer) : () -> Any? {
    override fun invoke(): Any? {
        return try {
            owner.getLifecycleHandler().sessionGateway as? StateMarker
        } catch (e: Exception) {
            null
        }
    }
}
