/*
 * Immutable value grouping a submission mode and source, optional name and tagger, epoch,
 * generation and two timestamps.
 */
package app.session

internal data class PendingActivitylessTag(
    val mode: SubmissionMode,
    val source: SubmissionSource,
    val providedName: String?,
    val tagger: String?,
    val epoch: Long,
    val generation: Long,
    val timestampMs: Long,
    val sessionRelativeTimeUs: Long
)
