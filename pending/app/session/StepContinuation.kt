/*
 * Runs owner.reverifySession as a suspendable step; any Throwable it raises reaches the caller
 * unchanged.
 */
package app.session

internal class StepContinuation(
    private val owner: VerificationRepository2,
) {
    suspend fun run(): SessionBlockResult {
        try {
            return owner.reverifySession()
        } catch (error: Throwable) {
            throw error
        }
    }
}
