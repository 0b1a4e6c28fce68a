/*
 * Each call returns the ServiceContainer instance's current settings, untyped.
 */
package app.session

internal object SettingsProvider : Function0<Any?> {
    override fun invoke(): Any? {
        return ServiceContainer.getInstance().settings
    }
}
