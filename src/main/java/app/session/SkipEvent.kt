package app.session

/**
 * Session event holding only a local session id, printed with a short Skip label.
 */
data class SkipEvent(val localSessionId: String) : SessionBase() {
    override fun toString(): String = "Skip(localSessionId=$localSessionId)"
}
