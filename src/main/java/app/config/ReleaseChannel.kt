package app.config

/** The stage of the app build being recorded; UNKNOWN when it can't be told. */
enum class ReleaseChannel { RELEASE, BETA, ALPHA, UNKNOWN }
