/*
 * A zero-argument function that returns ServiceContainer.getApplication for the container given at
 * construction.
 */
package app.session

internal class ContextInvoker(val source: ServiceContainer) : () -> Any? {
    override fun invoke(): Any? = ServiceContainer.getApplication(source)
}
