package app.session

/** The connection a verify request starts on. */
enum class NetworkState {
    CONNECTED,
    METERED,
    DISCONNECTED,
}
