package app.session

internal class ConfigValueProvider(
    private val container: ServiceContainer
) : (() -> Any?) {
    /**
     * Reads the config holder on every call, so callers get the current value rather than one captured
     * at construction.
     */
    override fun invoke(): Any? = container.getConfigHolder()
}
