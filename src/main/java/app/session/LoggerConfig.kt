/*
 * Read-only holder pairing a DynamicLogLevelConfig with a SettingsLogLevelProvider.
 */
package app.session

internal class LoggerConfig(
    val config: DynamicLogLevelConfig,
    val settingsLogLevelProvider: SettingsLogLevelProvider,
)
