package app.session

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a session's data payload from the facts the timeline holds: the session block, events,
 * screens (name, appeared and viewed seconds, context id), ANRs, caught exceptions and the
 * occlusion timeline.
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
        val screens = JSONArray()
        val transitions = TimelineProjector.selectInitialScreens(facts)
        val endSeconds = stopAnchor?.let { it.relativeMs / 1000.0 }
        transitions.forEachIndexed { index, screen ->
            val at = TimelineProjector.nanosToSeconds(screen.rawSessionTimeUs)
            // A screen is viewed until the next one appears; the last one until the stop.
            val until = transitions.getOrNull(index + 1)?.let { TimelineProjector.nanosToSeconds(it.rawSessionTimeUs) } ?: endSeconds ?: at
            screens.put(
                JSONObject()
                    .put("an", screen.screenName)
                    .put("at", at)
                    .put("vt", (until - at).coerceAtLeast(0.0))
                    .put("cid", screen.contextId)
            )
        }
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
        // A crash log that is JSON goes in as an object, as crash recovery patches it in.
        if (crashLog.isNotEmpty()) data.put("crashData", runCatching<Any> { JSONObject(crashLog) }.getOrDefault(crashLog))
        return data
    }
}
