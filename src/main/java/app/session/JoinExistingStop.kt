/*
 * Plan holding a local session id and a nullable backend id.
 */
package app.session

data class JoinExistingStop(
    override val localSessionId: String,
    override val backendSessionId: String?,
) : Plan()
