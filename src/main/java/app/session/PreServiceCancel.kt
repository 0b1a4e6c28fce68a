/*
 * Plan carrying a session id, an optional context, an optional backend id and a verification flag.
 */
package app.session

data class PreServiceCancel(
    override val localSessionId: String,
    val sessionContext: SessionContext?,
    override val backendSessionId: String?,
    val requiresVerificationAbort: Boolean
) : Plan()
