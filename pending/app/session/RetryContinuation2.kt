/*
 * Exposes owner.cancelSession as a suspendable step, returning its result unchanged.
 */
package app.session

internal class RetryContinuation2(
    private val owner: CancelGateway,
) {
    suspend fun run(): SessionBlockResult = owner.cancelSession()
}
