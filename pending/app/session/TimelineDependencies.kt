package app.session

/**
 * Plain holder; sessionTracker is the only dependency allowed to be null.
 */
class TimelineDependencies(
    val factLog: FactStore,
    val encodeState: EncodeState,
    val timelineDataJSONParser: MarkerInterface,
    val timelineDataViewTimeGenerator: FloatHolder,
    val timelineProjector: TimelineProjector,
    val sessionStateOwner: RecordingResetter,
    val sessionTracker: ScreenEventEncoder?,
)
