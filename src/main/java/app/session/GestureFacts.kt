/*
 * Records one gesture as a fact. It stamps a copy of the gesture data with session time in seconds
 * and turns it and its scroll trail into a GestureSnapshot. It then appends a GestureRecorded fact
 * under a new sequence id and marks gesture_threshold on the current checkpoint manager. It
 * returns the id with the clamped microsecond time.
 */
package app.session

import gesture.GestureData

internal object GestureFacts {
    fun logGesture(
        factLog: FactStore,
        gestureData: GestureData,
        skipped: Boolean,
        sessionElapsedClockMicros: Long
    ): RecordedGestureRef {
        val staged = gestureData.copy()
        // Negative clock values clamp to zero. 2,500,000 µs divided by 1,000,000 gives 2.5f.
        staged.setTime(sessionElapsedClockMicros.coerceAtLeast(0L) / 1_000_000f)

        // The same id goes into both the fact and the returned reference, which links the two.
        val gestureSequence = IdGenerator.sequence.getAndIncrement()
        val snapshot = GestureSnapshot(
            gesture = staged.gestureType,
            timeSeconds = staged.time,
            x = staged.x,
            y = staged.y,
            rawX = staged.targetX,
            rawY = staged.targetY,
            orientation = staged.orientation,
            isResponsive = staged.isResponsive,
            isPlotted = staged.isPlotted,
            activityName = staged.activityName,
            trail = staged.scrollEvents.map { point ->
                TrailPoint(
                    gesture = point.gestureType,
                    timeSeconds = point.time,
                    x = point.x,
                    y = point.y,
                )
            },
            screenActionJson = staged.screenAction?.getJson()?.toString(),
        )

        // The fact keeps the raw clamped microseconds beside the snapshot's float seconds, so the
        // float conversion loses no precision from the stored time.
        factLog.addFact(
            GestureRecorded(
                gestureId = gestureSequence,
                snapshot = snapshot,
                rawSessionTimeUs = sessionElapsedClockMicros.coerceAtLeast(0L),
                isIgnored = skipped,
            )
        )
        CheckpointManager.current.recordFact("gesture_threshold")
        return RecordedGestureRef(gestureSequence, sessionElapsedClockMicros.coerceAtLeast(0L))
    }
}
