/*
 * Plan case holding a local session id and an optional backend session id.
 */
package app.session

internal data class NoOpAlreadyCancelled(
    override val localSessionId: String,
    override val backendSessionId: String? = null,
) : Plan()
