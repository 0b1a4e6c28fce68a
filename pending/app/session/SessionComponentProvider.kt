package app.session

/**
 * Provides the [SdkRuntime] from [ServiceContainer].
 */
object SessionComponentProvider : () -> SdkRuntime {
    override fun invoke(): SdkRuntime {
        // Returns whatever ServiceContainer.instance is at call time; nothing is cached.
        return ServiceContainer.instance
    }
}
