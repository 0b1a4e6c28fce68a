/*
 * Returns core.tracker.current() on each call, as a no-argument function object.
 */
package app.session

internal class ServiceAccessor2(private val core: ServiceContainer) : () -> Any? {
    override fun invoke(): Any? = core.tracker.current()
}
