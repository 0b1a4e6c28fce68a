package app.session

/**
 * Provides the [ServiceContainer] from [ServiceContainer].
 */
internal object SessionComponentProvider : () -> ServiceContainer {
    override fun invoke(): ServiceContainer {
        // Returns the process-wide container at call time; nothing is cached here.
        return ServiceContainer.getInstance()
    }
}
