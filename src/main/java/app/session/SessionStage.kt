package app.session

/** A verify request for a new session, or a re-verify of an offline session's backend id. */
enum class SessionStage {
    NEW,
    REVERIFY,
}
