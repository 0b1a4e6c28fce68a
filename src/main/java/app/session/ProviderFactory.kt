/*
 * Builds a new ScreenEventLocator from the container's frame store on each call, and anything
 * thrown, errors included, yields null.
 */
package app.session

internal object ProviderFactory : Function0<ScreenEventLocator?> {
    override fun invoke(): ScreenEventLocator? {
        try {
            val runtime = ServiceContainer.getInstance()
            val configHolder = runtime.getFrameStore()
            val sdkConfig = configHolder
            return ScreenEventLocator(sdkConfig)
        } catch (e: Throwable) {
            return null
        }
    }
}
