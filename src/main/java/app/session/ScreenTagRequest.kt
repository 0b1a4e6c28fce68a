/*
 * Immutable record of one screen-tagging request. It holds a weak activity reference and the
 * request's timing values. The shorter constructor derives the activity id and a process-wide
 * sequence id. copyWithTiming updates the timing values and keeps both ids.
 */
package app.session

import android.app.Activity
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

data class ScreenTagRequest(
    val activityRef: WeakReference<Activity>,
    val mode: SubmissionMode,
    val source: SubmissionSource,
    val providedName: String?,
    val tagger: String?,
    val epoch: Long,
    val generation: Long,
    val timestampMs: Long,
    val sessionRelativeTimeUs: Long,
    val activityId: Int,
    val id: Long
) {
    /**
     * activityId is the identityHashCode of the referent, which is 0 if the reference has already
     * been cleared. Ids start at 1 and rise by one for each request built through this
     * constructor.
     */
    constructor(
        activityRef: WeakReference<Activity>,
        mode: SubmissionMode,
        source: SubmissionSource,
        providedName: String?,
        tagger: String?,
        epoch: Long,
        generation: Long,
        timestampMs: Long,
        sessionRelativeTimeUs: Long
    ) : this(
        activityRef,
        mode,
        source,
        providedName,
        tagger,
        epoch,
        generation,
        timestampMs,
        sessionRelativeTimeUs,
        System.identityHashCode(activityRef.get()),
        idCounter.incrementAndGet()
    )

    /**
     * Only epoch and generation change, so the copy keeps the original's id and activityId.
     */
    fun copyWithTiming(epoch: Long, generation: Long): ScreenTagRequest {
        return ScreenTagRequest(
            this.activityRef,
            this.mode,
            this.source,
            this.providedName,
            this.tagger,
            epoch,
            generation,
            this.timestampMs,
            this.sessionRelativeTimeUs,
            this.activityId,
            this.id
        )
    }

    companion object {
        private val idCounter = AtomicLong(0L)
    }
}
