package app.session

/**
 * Provides the [ServiceContainer] from [ServiceContainer].
 */
object SessionComponentProvider : () -> ServiceContainer {
    override fun invoke(): ServiceContainer {
        // Returns whatever ServiceContainer.instance is at call time; nothing is cached.
        return ServiceContainer.instance
    }
}
