/*
 * Holder of seven read-only timeline collaborators, from the fact store to the projector; only
 * sessionTracker, the screen-event encoder, may be null.
 */
package app.session

internal class TimelineDependencies(
    val factLog: FactStore,
    val encodeState: EncodeState,
    val timelineDataJSONParser: EventSerializer,
    val timelineDataViewTimeGenerator: FloatHolder,
    val timelineProjector: TimelineProjector,
    val sessionStateOwner: RecordingResetter,
    val sessionTracker: ScreenEventEncoder?,
)
