/*
 * Fetches the current SdkSettings from the ServiceContainer singleton on every call.
 */
package app.session

object SettingsGetter : Function0<SdkSettings> {
    override fun invoke(): SdkSettings = ServiceContainer.getInstance().settings
}
