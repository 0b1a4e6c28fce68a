/*
 * Supplies the service container's settings, or null when getting them throws any Throwable.
 */
package app.session

object DefaultSettingsProvider : Function0<SdkSettings?> {
    override fun invoke(): SdkSettings? {
        return try {
            ServiceContainer.getInstance().settings
        } catch (e: Throwable) {
            null
        }
    }
}
