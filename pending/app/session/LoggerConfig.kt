package app.session

/**
 * Holds the log configuration together with the provider of the settings log level.
 */
class LoggerConfig(
    val config: LogConfig,
    val settingsLogLevelProvider: SettingsLogLevelProvider,
)
