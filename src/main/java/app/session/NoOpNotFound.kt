/*
 * Plan result that carries a local session id and an optional backend session id.
 */
package app.session

data class NoOpNotFound(
    override val localSessionId: String,
    override val backendSessionId: String? = null
) : Plan()
