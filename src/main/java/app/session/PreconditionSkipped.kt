/*
 * Skipped precondition result holding a reason, an optional message, a trigger and an optional
 * session context, all printed by toString.
 */
package app.session

internal data class PreconditionSkipped(
    val reason: SkipReason,
    val message: String?,
    val trigger: Trigger,
    val sessionContext: SessionContext?
) : PreconditionResult() {
    override fun toString(): String =
        "Skipped(reason=$reason, message=$message, trigger=$trigger, sessionContext=$sessionContext)"
}
