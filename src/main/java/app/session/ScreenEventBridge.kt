package app.session

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a session's data payload from the facts the timeline holds: the session block, events,
 * screens (name, appeared and viewed seconds, context id, tagger, gestures with their rage flag),
 * ANRs, caught exceptions, the occlusion timeline and the session properties.
 */
internal class ScreenEventBridge(
    private val privacy: DefaultEnvironmentProvider?,
    private val fragmentTracker: FragmentTracker,
    private val timeline: TimelineDependencies,
) {
    fun sessionData(
        session: SessionContext,
        stopAnchor: StopAnchor?,
        crashLog: String,
        crashed: Boolean,
        intermediate: Boolean,
    ): JSONObject {
        val facts = timeline.factLog.sessionFacts()
        val events = JSONArray()
        for (event in TimelineProjector.toTimelineEvents(facts)) {
            events.put(
                JSONObject()
                    .put("name", event.tag)
                    .put("time", TimelineProjector.nanosToSeconds(event.rawSessionTimeUs))
                    .put("activity", event.activity)
                    .put("params", JSONObject(event.params ?: HashMap<Any, Any>()))
            )
        }
        val transitions = TimelineProjector.selectInitialScreens(facts)
        val endSeconds = stopAnchor?.let { it.relativeMs / 1000.0 }
        val rageIds = facts.rageFlagFacts.map { it.gestureId }.toSet()
        val screenPayloads = ArrayList<TimelineScreenPayload>()
        transitions.forEachIndexed { index, screen ->
            val at = TimelineProjector.nanosToSeconds(screen.rawSessionTimeUs)
            val next = transitions.getOrNull(index + 1)
            // A screen is viewed until the next one appears; the last one until the stop.
            val until = next?.let { TimelineProjector.nanosToSeconds(it.rawSessionTimeUs) } ?: endSeconds ?: at
            // Its gestures are those made while it was shown (the first screen's also those before it).
            val gestures = facts.gestureFacts.filter {
                !it.isIgnored && !screen.ignoreGesture && (index == 0 || it.rawSessionTimeUs >= screen.rawSessionTimeUs) &&
                    (next == null || it.rawSessionTimeUs < next.rawSessionTimeUs)
            }.map { fact ->
                val merged = TimelineProjector.mergeEventProperties(facts, fact)
                with(fact.snapshot) {
                    TimelineGesturePayload(
                        gesture, timeSeconds, x, y, orientation, merged.responsive ?: isResponsive,
                        fact.gestureId in rageIds, trail.filterIsInstance<TrailPoint>(), merged.screenActionJson,
                    )
                }
            }
            screenPayloads += TimelineScreenPayload(
                TimelineProjector.resolveScreenName(screen, screenPayloads), screen.contextId, screen.tagger ?: "",
                at.toFloat(), (until - at).coerceAtLeast(0.0).toFloat(), gestures,
            )
        }
        // Each screen is written with its gestures by the timeline's screen encoder.
        val screens = timeline.sessionTracker?.encode(
            TimelinePayloadModel(emptyList(), screenPayloads, emptyList(), emptyList(), emptyList())
        )?.screenTimeline ?: JSONArray()
        val anrs = JSONArray()
        facts.anrFacts.forEach { anrs.put(it.payload) }
        val exceptions = JSONArray()
        facts.caughtExceptionFacts.forEach { exceptions.put(it.payload) }

        val info = JSONObject()
            .put("id", session.backendSessionId ?: session.localSessionId)
            .put("localId", session.localSessionId)
            .put("startTime", session.startTimeMs)
            .put("isc", crashed)
            .put("isIntermediateData", intermediate)
            .put("sdk", SessionDataUtils.buildSdkInfo())
        endSeconds?.let { info.put("duration", it) }
        BackendSessionStore.getContext()?.let { SessionDataUtils.putAppInfo(info, it) }

        val data = JSONObject()
            .put("session", info)
            .put("events", events)
            .put("screens", screens)
            .put("anrs", anrs)
            .put("caughtExceptions", exceptions)
            .put("occlusion", OcclusionJsonEncoder.encode(TimelineProjector.projectFacts(facts)))
            .put("sessionProperties", JSONObject(ServiceContainer.getInstance().getSessionStore().properties.map))
        // A crash log that is JSON goes in as an object, as crash recovery patches it in.
        if (crashLog.isNotEmpty()) data.put("crashData", runCatching<Any> { JSONObject(crashLog) }.getOrDefault(crashLog))
        return data
    }
}
