package app.session

/** What hands the debug-log level filter the log level set by the verified settings (LoggerConfig, LogLevelFilter). */
internal object SettingsLogLevelProvider
