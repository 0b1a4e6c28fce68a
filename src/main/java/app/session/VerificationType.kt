package app.session

/** The app build's environment sent with a verify request (callers also name it EnvironmentType). */
enum class VerificationType {
    PRODUCTION,
    STAGING,
    DEVELOPMENT,
    CUSTOM,
}
