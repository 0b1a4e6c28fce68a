/*
 * Turns recorded session facts into timeline data: events become ProjectedEvents, the screen list
 * loses a leading placeholder when nothing happened on it, and occlusion changes are paired into
 * windows that are then clipped to the time spans of the screens they name. projectFacts drives
 * the occlusion path; it calls filterBlankEntries to compare exclusion lists and
 * selectInitialScreens to build screen spans. nanosToSeconds converts every raw time by dividing
 * by one million. The other helpers shape single values for the timeline and report failures.
 */
package app.session

import com.uxcam.datamodel.ScreenRecord
import com.uxcam.screenaction.log.Verbose
import java.util.Locale
import org.json.JSONObject

/**
 * Holds no state of its own; only logProjectionFailure touches shared state, through
 * SingletonAccess.
 */
internal object TimelineProjector {
    /**
     * Public events come first, with no activity and the internal flag false, followed by internal
     * events with their explicit activity and the flag true; the result is not sorted by time.
     */
    fun toTimelineEvents(facts: SessionFacts): ArrayList<ProjectedEvent> {
        val timelineEvents = arrayListOf<ProjectedEvent>()
        facts.eventFacts.forEach {
            timelineEvents += ProjectedEvent(
                it.name,
                it.rawSessionTimeUs,
                null,
                it.params as HashMap<String, Any?>?,
                false
            )
        }
        facts.internalEventFacts.forEach {
            timelineEvents += ProjectedEvent(
                it.name,
                it.rawSessionTimeUs,
                it.explicitActivity,
                it.params as HashMap<String, Any?>?,
                true
            )
        }
        return timelineEvents
    }

    fun selectInitialScreens(facts: SessionFacts): List<ScreenTransition> {
        // With no screen facts the list holds only FactStore.unknownRecord, so the size check
        // below returns it unchanged.
        val screens = facts.screenFacts.ifEmpty { listOf(FactStore.unknownRecord) }
        if (screens.size < 2) return screens

        val firstScreen = screens[0]
        val secondScreen = screens[1]
        // Only a placeholder named "unknown" at exactly time zero can be removed; any other first
        // screen keeps the whole list.
        if (firstScreen.screenName != "unknown" || firstScreen.rawSessionTimeUs != 0L) {
            return screens
        }

        // A leading "unknown" screen at time zero is kept only when something happened before the second screen.
        val secondScreenTimeUs = secondScreen.rawSessionTimeUs
        val hasActivityEventBeforeSecondScreen = facts.eventFacts.any { it.rawSessionTimeUs < secondScreenTimeUs } ||
            facts.internalEventFacts.any { it.rawSessionTimeUs < secondScreenTimeUs }
        val hasGestureBeforeSecondScreen = facts.gestureFacts.any {
            !it.isIgnored && it.rawSessionTimeUs < secondScreenTimeUs
        }
        val hasCrashBeforeSecondScreen = facts.anrFacts.any { it.rawSessionTimeUs < secondScreenTimeUs }
        val hasExceptionBeforeSecondScreen =
            facts.caughtExceptionFacts.any { it.rawSessionTimeUs < secondScreenTimeUs }
        // Events, internal events, non-ignored gestures, ANR facts and caught exceptions all
        // count; ignored gestures do not.
        val hasObservabilityBeforeSecondScreen = hasActivityEventBeforeSecondScreen ||
            hasGestureBeforeSecondScreen ||
            hasCrashBeforeSecondScreen ||
            hasExceptionBeforeSecondScreen
        if (hasObservabilityBeforeSecondScreen) {
            // 250_000 raw units is 0.25 seconds after nanosToSeconds. Example: unknown at 0, a tap
            // at 100_000 and a user-tagged Home at 200_000 give [Home], while Home at 300_000
            // gives [unknown, Home].
            val removeAnchorThreshold = 250_000L
            val shouldDropUserTaggedAnchor = secondScreen.isUserTagged &&
                secondScreen.rawSessionTimeUs <= removeAnchorThreshold
            if (shouldDropUserTaggedAnchor) {
                return screens.drop(1)
            }
            return screens
        }
        // Nothing happened before the second screen, so the list starts at the second screen.
        return screens.drop(1)
    }

    fun projectFacts(factLog: SessionFacts): List<TimelineOcclusionPayload> {
        // Pairing depends on the order IndexComparator gives, since an UNCOVERED handled before
        // its COVERED finds nothing to close.
        val occlusionChanges = factLog.occlusionChangeFacts.sortedWith(IndexComparator())
        val occlusionWindows =
            if (occlusionChanges.isEmpty()) {
                emptyList()
            } else {
                // Open windows are keyed by screen, type, source and target; mutableMapOf keeps
                // insertion order, which decides which window the fallback lookup below finds
                // first.
                val activeOcclusionWindows = mutableMapOf<OcclusionKey, OpenOcclusion>()
                val closedOcclusionWindows = mutableListOf<OcclusionWindow>()
                occlusionChanges.forEach { change ->
                    val changeTimeSeconds =
                        nanosToSeconds(change.rawSessionTimeUs).toFloat().coerceAtLeast(0f)
                    // CLEARED ignores the screen name and closes every open window from the same
                    // source whose type and target match or are given as "*"; it never opens a
                    // window.
                    if (change.action == OcclusionAction.CLEARED) {
                        val iterator = activeOcclusionWindows.entries.iterator()
                        for ((key, openWindow) in iterator) {
                            val sourceMatches =
                                key.source == change.source &&
                                    (change.type == "*" || key.type == change.type) &&
                                    (change.target == "*" || key.target == change.target)
                            if (sourceMatches) {
                                // The end is clamped so a window never ends before it starts.
                                closedOcclusionWindows += OcclusionWindow(
                                    key = key,
                                    startSeconds = openWindow.startSeconds,
                                    endSeconds = changeTimeSeconds.coerceAtLeast(openWindow.startSeconds),
                                    exclusions = openWindow.exclusions
                                )
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException while looping over the map.
                                iterator.remove()
                            }
                        }
                        return@forEach
                    }

                    // Null or blank screen names become "unknown", which later lets the window
                    // borrow the first screen's span.
                    val screenName = change.screenName?.takeIf { it.isNotBlank() } ?: "unknown"
                    val exactOcclusionKey =
                        OcclusionKey(screenName, change.type, change.source, change.target)
                    // Actions other than COVERED and UNCOVERED reach the empty else branch and
                    // change nothing.
                    when (change.action) {
                        OcclusionAction.COVERED -> {
                            val existingOcclusion = activeOcclusionWindows[exactOcclusionKey]
                            // A repeated COVERED with the same normalized exclusions keeps the
                            // original start; with different exclusions the old window closes at
                            // this time and a new one opens, so each window carries one exclusion
                            // set.
                            if (existingOcclusion == null) {
                                activeOcclusionWindows[exactOcclusionKey] =
                                    OpenOcclusion(changeTimeSeconds, filterBlankEntries(change))
                            } else if (existingOcclusion.exclusions != filterBlankEntries(change)) {
                                closedOcclusionWindows += OcclusionWindow(
                                    key = exactOcclusionKey,
                                    startSeconds = existingOcclusion.startSeconds,
                                    endSeconds = changeTimeSeconds.coerceAtLeast(existingOcclusion.startSeconds),
                                    exclusions = existingOcclusion.exclusions
                                )
                                activeOcclusionWindows[exactOcclusionKey] =
                                    OpenOcclusion(changeTimeSeconds, filterBlankEntries(change))
                            }
                        }

                        OcclusionAction.UNCOVERED -> {
                            // An exact key match wins; otherwise, only when type and target are
                            // both "view", the first open window with the same source, type and
                            // target on any screen is closed. A cover recorded under one screen
                            // name can therefore be closed by an uncover recorded under another.
                            val openOcclusion = activeOcclusionWindows.remove(exactOcclusionKey).let { present ->
                                if (present != null) {
                                    exactOcclusionKey to present
                                } else if (
                                    change.type == "view" &&
                                    change.target == "view"
                                ) {
                                    val visualKey = activeOcclusionWindows.keys.firstOrNull {
                                        it.source == exactOcclusionKey.source &&
                                            it.type == exactOcclusionKey.type &&
                                            it.target == exactOcclusionKey.target
                                    }
                                    if (visualKey != null) {
                                        val visualOcclusion = activeOcclusionWindows.remove(visualKey)
                                        // The !! holds because visualKey was just read from this
                                        // map's keys.
                                        visualKey to visualOcclusion!!
                                    } else {
                                        null
                                    }
                                } else {
                                    null
                                }
                            }
                            if (openOcclusion != null) {
                                val occlusionKey = openOcclusion.first
                                val occlusion = openOcclusion.second
                                closedOcclusionWindows += OcclusionWindow(
                                    key = occlusionKey,
                                    startSeconds = occlusion.startSeconds,
                                    endSeconds = changeTimeSeconds.coerceAtLeast(occlusion.startSeconds),
                                    exclusions = occlusion.exclusions
                                )
                            }
                        }

                        else -> {
                        }
                    }
                }
                // Windows still open after the last change get a null end, so they run to the end
                // of whatever span they are clipped to.
                activeOcclusionWindows.forEach { (key, occlusion) ->
                    closedOcclusionWindows += OcclusionWindow(
                        key = key,
                        startSeconds = occlusion.startSeconds,
                        endSeconds = null,
                        exclusions = occlusion.exclusions
                    )
                }
                closedOcclusionWindows
            }
        // Without any window the screen spans are never built.
        if (occlusionWindows.isEmpty()) return emptyList()

        val screenTransitions = selectInitialScreens(factLog)
        val screenSpansByName = mutableMapOf<String, MutableList<ScreenSpan>>()
        // Each screen spans from its own time to the next screen's time, clamped to be no earlier
        // than its start; the last screen's end is null. Example: A at 0, B at 3_000_000 and A at
        // 5_000_000 give A spans 0–3 and 5–open and B span 3–5, in seconds.
        screenTransitions.forEachIndexed { index, screenFact ->
            val startSeconds = nanosToSeconds(screenFact.rawSessionTimeUs).toFloat().coerceAtLeast(0f)
            val nextScreenFact = screenTransitions.getOrNull(index + 1)
            val endSeconds =
                nextScreenFact
                    ?.let { nanosToSeconds(it.rawSessionTimeUs).toFloat().coerceAtLeast(startSeconds) }
            screenSpansByName
                .getOrPut(screenFact.screenName) { mutableListOf() }
                .add(
                    ScreenSpan(
                        screenName = screenFact.screenName,
                        startSeconds = startSeconds,
                        endSeconds = endSeconds
                    )
                )
        }

        val groupedOcclusions = mutableMapOf<OcclusionPayloadKey, MutableList<TimelineOcclusionIntervalPayload>>()
        occlusionWindows.forEach { occlusion ->
            val occlusionKey = occlusion.key
            // Windows whose screen name is "*" skip clipping and keep their own start and end.
            if (occlusionKey.screenName == "*") {
                val wildcardPayloadKey =
                    OcclusionPayloadKey(
                        screenName = occlusionKey.screenName,
                        type = occlusionKey.type,
                        source = occlusionKey.source,
                        target = occlusionKey.target,
                        exclusions = occlusion.exclusions
                    )
                groupedOcclusions
                    .getOrPut(wildcardPayloadKey) { mutableListOf() }
                    .add(
                        TimelineOcclusionIntervalPayload(
                            startSeconds = occlusion.startSeconds,
                            endSeconds = occlusion.endSeconds
                        )
                    )
                return@forEach
            }

            val targetSpans = screenSpansByName[occlusionKey.screenName].orEmpty()
            // A window on "unknown" with no span of that name borrows the first span of the first
            // screen name inserted, the first projected screen, and is reported under that
            // screen's name; windows on any other unmatched name are dropped.
            val matchedSpanKeys =
                if (targetSpans.isNotEmpty()) {
                    targetSpans.map { span -> span to occlusionKey }
                } else if (occlusionKey.screenName == "unknown") {
                    screenSpansByName.values.firstOrNull()?.let { fallbackSpans ->
                        fallbackSpans.firstOrNull()?.let { fallbackSpan ->
                            listOf(
                                fallbackSpan to
                                    OcclusionKey(
                                        screenName = fallbackSpan.screenName,
                                        type = occlusionKey.type,
                                        source = occlusionKey.source,
                                        target = occlusionKey.target
                                    )
                            )
                        }
                    }.orEmpty()
                } else {
                    emptyList()
                }

            matchedSpanKeys.forEach { (span, matchedOcclusionKey) ->
                val intervalStart = maxOf(occlusion.startSeconds, span.startSeconds)
                val occlusionEnd =
                    occlusion.endSeconds?.let { end ->
                        span.endSeconds?.let { spanEnd -> minOf(end, spanEnd) } ?: end
                    } ?: span.endSeconds
                // Empty or inverted overlaps are skipped; an interval with a null end is always
                // kept.
                val noEndBeforeStart = occlusionEnd != null && occlusionEnd <= intervalStart
                if (!noEndBeforeStart) {
                    // The key includes the exclusions, so the same screen, type, source and target
                    // with different exclusion sets become separate payloads.
                    val targetPayloadKey =
                        OcclusionPayloadKey(
                            screenName = matchedOcclusionKey.screenName,
                            type = matchedOcclusionKey.type,
                            source = matchedOcclusionKey.source,
                            target = matchedOcclusionKey.target,
                            exclusions = occlusion.exclusions
                        )
                    groupedOcclusions
                        .getOrPut(targetPayloadKey) { mutableListOf() }
                        .add(TimelineOcclusionIntervalPayload(intervalStart, occlusionEnd))
                }
            }
        }

        // One payload per key, in the order keys were first added, each carrying its intervals in
        // the order they were added.
        return groupedOcclusions.entries.map { (key, intervals) ->
            TimelineOcclusionPayload(
                screenName = key.screenName,
                type = key.type,
                source = key.source,
                target = key.target,
                exclusions = key.exclusions,
                active = intervals
            )
        }
    }

    /**
     * Blank entries are removed, duplicates merged and the rest sorted, so lists compare equal
     * regardless of order. Example: ["b", " ", "a", "b"] gives ["a", "b"].
     */
    fun filterBlankEntries(change: OcclusionStateChanged): List<String> {
        return change.exclusions.filterNot { it.isBlank() }.distinct().sorted()
    }

    /**
     * Updates with this gesture's id are applied in list order, so the last non-null responsive
     * flag and the last non-null screen-action text win.
     */
    fun mergeEventProperties(
        facts: SessionFacts,
        gesture: GestureRecorded
    ): GestureProjectionState {
        val eventKey = gesture.gestureId
        val screenAction = gesture.snapshot.screenActionJson
        var mergedText = screenAction
        var mergedResponsive: Boolean? = null
        for (update in facts.gestureUpdateFacts) {
            if (update.gestureId != eventKey) continue
            update.responsive?.let { mergedResponsive = it }
            update.screenActionJson?.let { mergedText = it }
        }
        // Each matching name fact writes contentName under key "n"; putOpt skips a null name, the
        // last name wins, and text that is null, empty or not a JSON object is left as it is.
        for (nameFact in facts.gestureNameFacts) {
            if (nameFact.gestureId != eventKey) continue
            val contentName = nameFact.contentName
            val existingText = mergedText
            if (!existingText.isNullOrEmpty()) {
                mergedText = try {
                    JSONObject(existingText).putOpt("n", contentName).toString()
                } catch (e: Exception) {
                    existingText
                }
            }
        }
        return GestureProjectionState(mergedResponsive, mergedText)
    }

    fun nanosToSeconds(value: Long): Double {
        // Negative times become zero before dividing by one million. Example: 1_500_000 gives 1.5
        // and -10 gives 0.0.
        return value.coerceAtLeast(0L) / 1E06
    }

    /**
     * Only a screen named "unknown" that does not ignore gestures is renamed, and only from the
     * first timeline screen's activity name when that name is non-empty and not "unknown";
     * otherwise the original name is returned.
     */
    fun resolveScreenName(screen: ScreenTransition, timelineScreens: ArrayList<TimelineScreenPayload>): String {
        if (screen.screenName != "unknown" || screen.ignoreGesture) {
            return screen.screenName
        }

        val fallbackScreen = timelineScreens.firstOrNull()?.let { firstScreen ->
            val activityName = firstScreen.activityName
            if (!activityName.isNullOrEmpty() && activityName != "unknown") {
                activityName
            } else {
                null
            }
        }
        return fallbackScreen ?: screen.screenName
    }

    fun roundToMicros(d: Double): Double {
        return String.format(
            Locale.ENGLISH,
            "%.6f",
            d.coerceAtLeast(0.0)
        ).toDouble()
    }

    /**
     * Same rule as resolveScreenName, but reads the activity name of the first ScreenRecord.
     */
    fun resolveScreenNameFromEntries(screen: ScreenTransition, entries: ArrayList<ScreenRecord>): String {
        if (screen.screenName != "unknown" || screen.ignoreGesture) {
            return screen.screenName
        }

        val fallbackScreen = entries.firstOrNull()?.let { firstEntry ->
            val activityName = firstEntry.activityName
            if (!activityName.isNullOrEmpty() && activityName != "unknown") {
                activityName
            } else {
                null
            }
        }
        return fallbackScreen ?: screen.screenName
    }

    fun extractActivityName(event: ProjectedEvent): String? {
        // The explicit activity takes precedence over params["activity"].
        event.activity?.takeIf { it.isNotEmpty() }?.let { return it }
        // params["activity"] counts only when it is a non-empty String; otherwise the result is
        // null.
        return (event.params?.get("activity") as? String)?.takeIf { it.isNotEmpty() }
    }

    fun logProjectionFailure(
        event: ProjectedEvent,
        e: Exception
    ) {
        // The failure counter is incremented whether or not logging is enabled.
        SingletonAccess.instance.serializationFailures.incrementAndGet()
        val tag = Verbose.LogTag.EVENT
        // Logging needs both verbose and debug flags; an exception from the logger is printed, not
        // thrown out of this method. The message falls back to the exception's class name when it
        // has no message.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "Timeline event projection failed for '${event.tag}': ${e.message ?: e::class.java.simpleName}",
                    Verbose.LogLevel.WARNING,
                    tag
                )
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
    }

    /**
     * Walks nested map values (not keys), iterables and arrays, and throws
     * IllegalArgumentException from require at the first NaN or infinite Double or Float; nulls,
     * integers, strings and other types pass.
     */
    fun validateFiniteNumbers(value: Any?) {
        when (value) {
            null -> {
            }

            is Double -> require(value.isFinite())
            is Float -> require(value.isFinite())
            is Map<*, *> -> value.values.forEach(TimelineProjector::validateFiniteNumbers)
            is Iterable<*> -> value.forEach(TimelineProjector::validateFiniteNumbers)
            is Array<*> -> value.forEach(TimelineProjector::validateFiniteNumbers)
        }
    }

}
