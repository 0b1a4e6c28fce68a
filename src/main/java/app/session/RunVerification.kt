/*
 * Records one verification run: its trigger, the app key, local session, optional context, and
 * whether it was queued.
 */
package app.session

internal data class RunVerification(
    val trigger: Trigger,
    val triggerType: String,
    val appKey: String,
    val verificationContext: VerificationContext?,
    val localSessionId: String,
    val queued: Boolean
) : RecordBase()
