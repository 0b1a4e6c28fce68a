/*
 * Lifecycle state holding a verification failure reason and an optional message, printed as
 * Failed(...).
 */
package app.session

internal data class FailedState(
    val reason: VerifyFailureCode,
    val message: String?,
) : LifecycleState() {

    override fun toString() =
        "Failed(reason=$reason, message=$message)"
}
