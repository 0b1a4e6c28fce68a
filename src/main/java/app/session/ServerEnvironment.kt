package app.session

/** The verify backends that manifest meta-data can select; [serverRegion] is the meta-data value. */
enum class ServerEnvironment(val serverRegion: String) {
    PRODUCTION("production"),
    STAGING("staging"),
}
