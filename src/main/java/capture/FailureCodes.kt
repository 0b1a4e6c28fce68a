/*
 * Maps each FailureCause to a fixed integer code, from 0 for INTERNAL_ERROR up to 9 for CONFLICT,
 * one distinct code per branch.
 */
package capture

internal fun FailureCause.toCode(): Int = when (this) {
    FailureCause.INTERNAL_ERROR -> 0
    FailureCause.AGENT_ABSENT -> 1
    FailureCause.FIRST_ANSWER_PENDING -> 2
    FailureCause.NO_BANDS -> 3
    FailureCause.NO_BAND_FOR_ID -> 4
    FailureCause.MARKER_MISS -> 5
    FailureCause.STALE_ID -> 6
    FailureCause.PIXEL_HANDOVER -> 7
    FailureCause.NO_LATCH -> 8
    FailureCause.CONFLICT -> 9
}
