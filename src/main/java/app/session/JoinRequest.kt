/*
 * Session request naming a local session and whether the caller awaits completion.
 */
package app.session

data class JoinRequest(val localSessionId: String, val awaitCompletion: Boolean) : SessionBase() {
    override fun toString(): String = "Join(localSessionId=${localSessionId}, awaitCompletion=${awaitCompletion})"
}
