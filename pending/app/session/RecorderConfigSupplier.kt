/*
 * Each call returns whatever the container's getRageHandler().get() currently yields.
 */
package app.session

internal class RecorderConfigSupplier(
    private val recorder: ServiceContainer,
) : () -> Any {
    override fun invoke(): Any = recorder.getRageHandler().get()

}
