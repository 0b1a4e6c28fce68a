/*
 * Reports true only when a network state tracker exists and is enabled.
 */
package app.session

internal class FlagSupplier(
    private val owner: ServiceContainer
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return owner.getNetworkStateTracker()?.enabled == true
    }
}
