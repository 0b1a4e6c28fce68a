/*
 * A Plan variant carrying a local session id and an optional backend session id.
 */
package app.session

data class OfflineCancel(
    override val localSessionId: String,
    override val backendSessionId: String?
) : Plan()
