/*
 * Routes screen-name tags for Activities through session start, bootstrap replay and Activity
 * lifecycle events. Tags submitted before the session clock runs go to a pre-session buffer. Tags
 * that arrive while a start is in progress are queued on the StartingPhase or ReplayEntry state,
 * and completeBootstrap drains them in a fixed order: replayed buffered tags, the carried screen,
 * the initial automatic screen, then queued tags. Live tags go through processTagRequest, which
 * checks the epoch/generation snapshot and the start gate; resolveAndTag then decides under
 * decisionLock plus mainLock and dispatches under decisionLock plus the dispatcher's lock. Tags
 * with no Activity or no window focus are parked in their own queues, and lifecycle and focus
 * callbacks drain them.
 */
package app.session

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import com.uxcam.screenaction.log.Verbose
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock

/**
 * Implements RoutingContract, so the session and lifecycle entry points are called from outside.
 * clockProvider and fragmentTagger may be null. With no clock every timestamp becomes 0, and with
 * no fragment tagger fragmentFollowUp never produces a follow-up.
 */
internal class ScreenTaggingCoordinator(
    timelineHandler: TimelineHandler,
    sessionRepository: SessionPropertyStore,
    private val sdkEventLogger: SdkEventLogger,
    private val sessionTimelineHolder: SessionTimelineHolder?,
    private val clockProvider: (() -> Long)?,
    clearSessionTimelineState: () -> Unit,
    private val fragmentTagger: ScreenResolver?,
    legacyScreenNameResolver: ScreenNameResolver,
    private val fragmentTaggingEnabledProvider: () -> Boolean
) : RoutingContract {
    /**
     * completeBootstrap reads this store's snapshot size to decide whether the carried screen and
     * the initial automatic screen are still dispatched.
     */
    private val factLog: FactStore = ServiceContainer.getInstance().getFrameStore()
    /**
     * These function references route the session checks through the private LifecycleManager
     * helpers at the end of the class.
     */
    private val sessionClockStartedProvider: () -> Boolean = ::sessionClockStarted
    private val preSessionBufferAllowedProvider: () -> Boolean = ::preSessionBufferAllowed
    private val preSessionBufferSessionIdProvider: () -> String? = ::preSessionBufferSessionId
    private val sessionClockStarter: (Long, String?) -> Boolean = ::startRuntimeClockIfNeeded
    /**
     * Holds tags submitted before the session clock starts. startSession takes the ones for the
     * starting session id, and reset empties it.
     */
    private val preSessionTagBuffer: PreSessionTagBuffer = PreSessionTagBuffer()

    /**
     * Tracks which Activity identity hashes count as resumed or visible, plus a weak reference to
     * the current Activity. Every mutation in this class happens under mainLock.
     */
    val activityTracker: ActivityTracker = ActivityTracker()
    val screenTagState: ScreenTagState = ScreenTagState()
    private val screenNameResolver = ScreenTagNameResolver
    private val sessionGate: SessionStartGate = SessionStartGate(sessionRepository)
    private val tagDispatcher: TagDispatcher = TagDispatcher(
        timelineHandler, sdkEventLogger, sessionTimelineHolder, factLog, clearSessionTimelineState, legacyScreenNameResolver
    )

    /**
     * Guards sessionState, the epoch pair, the tracker, screenTagState and both deferred queues.
     * It is reentrant, which lets failTag lock it again while processTagRequest already holds it.
     * Code always releases it before taking tagDispatcher.lock.
     */
    val mainLock: ReentrantLock = ReentrantLock()
    /**
     * Serializes the decide-then-dispatch-then-accept sequence. Without it, two tags could both
     * read the same lastTag and both be dispatched. Code takes it before mainLock, never the other
     * way round.
     */
    private val decisionLock: ReentrantLock = ReentrantLock()
    /**
     * Epoch of the running session. Together with sessionClockBase it forms the pair that every
     * request snapshots and that processTagRequest and resolveAndTag compare against.
     */
    private var sessionEpoch: Long = 0
    /**
     * Holds the generation of the last session whose start completed. Despite its name,
     * startSession assigns it from StartingPhase.generation.
     */
    private var sessionClockBase: Long = 0
    /**
     * Monotonic counter behind the generation numbers. Each startSession call takes the next
     * value, even calls that are later rejected.
     */
    private var timelineSequence: Long = 0

    /**
     * Lifecycle: SessionExistsCheck at first and after reset, StartingPhase while the clock
     * starts, ReplayEntry while bootstrap drains, and ExistsStopped once the bootstrap has nothing
     * left.
     */
    private var sessionState: RoutingSessionState = SessionExistsCheck
    /**
     * Tags that had no Activity to attach to. Entries are unique by mode, source and the two name
     * fields, and each keeps the epoch pair it was created under.
     */
    private val activitylessTagQueue: ArrayDeque<PendingActivitylessTag> = ArrayDeque()
    /**
     * Holds a slot per request id while it is in resolveAndTag or waiting in focusDeferredQueue.
     * Every removal from that queue releases the slot.
     */
    internal val focusTagLimiter: TagLimiter = TagLimiter()
    /**
     * Requests rejected with NO_WINDOW_FOCUS, kept until their Activity gains focus or stops.
     */
    private val focusDeferredQueue: ArrayDeque<ScreenTagRequest> = ArrayDeque()

    init {
        java.lang.Boolean.getBoolean("uxcam.tag.debug")
    }

    /**
     * Runs in three steps. First it moves to StartingPhase under mainLock. Then it starts the
     * clock with no lock held. Finally it either rolls back on rejection or installs a
     * ReplayEntry, after which it drains that entry.
     */
    override fun startSession(epochMs: Long, sessionTimestampUs: Long, replaySessionId: String?) {
        val generation: Long
        val previous: RoutingSessionState
        mainLock.lock()
        try {
            // Example: with timelineSequence at 4 this start gets generation 5. If another start
            // takes 6 before the checks below run, this call finds a different generation and
            // returns without touching state.
            generation = timelineSequence + 1
            timelineSequence = generation
            // Put in-flight bootstrap work back at the head of its queues.
            (sessionState as? ReplayEntry)?.let {
                val task = it.pendingTask
                if (task != null) it.replayQueue.addFirst(task)
                it.pendingTask = null
                val job = it.pendingJob
                if (job != null) it.queuedEvents.addFirst(job)
                it.pendingJob = null
            }
            // A StartingPhase is unwrapped to its own previous state, so repeated starts keep a
            // single level of rollback instead of a chain.
            previous = when (val current = sessionState) {
                is ExistsStopped, SessionExistsCheck, is ReplayEntry -> current
                is StartingPhase -> current.previous
            }
            val current = sessionState
            // Tags queued by an earlier start or bootstrap carry over into the new StartingPhase
            // rather than being dropped.
            val queued = when (current) {
                is StartingPhase -> current.queued
                is ReplayEntry -> current.queuedEvents
                else -> ArrayDeque<BufferedActivityTag>()
            }
            sessionState = StartingPhase(epochMs, generation, previous, queued)
        } finally {
            mainLock.unlock()
        }

        // Runs outside mainLock, so tagScreen calls made meanwhile see StartingPhase and queue
        // their tags on it.
        val started = sessionClockStarter.invoke(sessionTimestampUs, replaySessionId)
        // A rejection only counts when a replay session id was given. With a null id the code
        // continues to bootstrap whatever the clock call returned.
        if (replaySessionId != null && !started) {
            // The start was rejected: restore the previous state and replay what was queued meanwhile.
            var bootstrapToResume: ReplayEntry? = null
            val restored: RestoredQueue?
            mainLock.lock()
            try {
                val starting = sessionState as? StartingPhase
                // A newer startSession has replaced this one, so the newer call owns the rollback
                // and this call does nothing.
                if (starting == null || starting.generation != generation) return
                sessionState = previous
                // Restoring a bootstrap marked closed reopens it and resumes draining below. An
                // entry still open is already being drained by another caller, so it is left to
                // that caller.
                if (previous is ReplayEntry) {
                    if (!previous.open) {
                        previous.open = true
                        bootstrapToResume = previous
                    }
                    restored = null
                } else {
                    // Picks the epoch pair that the queued tags are replayed under, matching the
                    // restored state. For SessionExistsCheck the current fields are used
                    // unchanged.
                    val restoredEpoch = when (previous) {
                        SessionExistsCheck -> sessionEpoch
                        is StartingPhase -> previous.epoch
                        is ReplayEntry -> previous.startTime
                        is ExistsStopped -> previous.startTime
                    }
                    val restoredGeneration = when (previous) {
                        SessionExistsCheck -> sessionClockBase
                        is StartingPhase -> previous.generation
                        is ReplayEntry -> previous.endTime
                        is ExistsStopped -> previous.endTime
                    }
                    // The queued tags are copied so they can be processed after mainLock is
                    // released.
                    restored = RestoredQueue(restoredEpoch, restoredGeneration, starting.queued.toList())
                }
            } finally {
                mainLock.unlock()
            }
            if (bootstrapToResume != null) {
                completeBootstrap(bootstrapToResume)
            }
            if (restored == null) return
            // Each tag is processed on its own, so an exception in one is logged and the rest
            // still run.
            for (tag in restored.tags) {
                try {
                    processBufferedActivityTag(tag, restored.epoch, restored.generation)
                } catch (e: Exception) {
                    val builder: SdkEventLogger = sdkEventLogger.event("ScreenTaggingCoordinator::restoreAfterRejectedStart()")
                    builder.put("reason", e.message)
                    builder.send(2)
                }
            }
            return
        }

        // Set only once the ReplayEntry is installed. The outer finally then drains it even if the
        // dispatcher step throws.
        var bootstrap: ReplayEntry? = null
        try {
            decisionLock.lock()
            try {
                val bootstrapGeneration: Long
                mainLock.lock()
                try {
                    val starting = sessionState as? StartingPhase
                    if (starting == null || starting.generation != generation) return
                    val activity = activityTracker.currentActivity?.get()
                    // The Activity counts as visible when it is tracked as resumed, marked
                    // visible, or has window focus right now.
                    val visible = if (activity != null) {
                        val activityId = System.identityHashCode(activity)
                        activityTracker.activities.contains(activityId)
                            || activityTracker.visibility[activityId] == true
                            || hasWindowFocus(activity)
                    } else {
                        false
                    }
                    // Carry the last tagged screen over when it belongs to the visible Activity.
                    val carried: ScreenTagDecision? = if (visible && activity != null) {
                        val activityId = System.identityHashCode(activity)
                        if (!activityTracker.activities.contains(activityId)
                            && activityTracker.visibility[activityId] != true
                            && !hasWindowFocus(activity)
                        ) {
                            null
                        } else {
                            val last = screenTagState.lastTag
                            if (last == null || last.activityId != activityId || last.screenName == "unknown") null else last
                        }
                    } else {
                        null
                    }
                    // The tracker is rebuilt so it holds only the current Activity, and only when
                    // that Activity is visible. Activities from before the start are forgotten.
                    activityTracker.activities.clear()
                    activityTracker.visibility.clear()
                    activityTracker.currentActivity = null
                    if (activity != null) {
                        if (visible) {
                            activityTracker.activities.add(System.identityHashCode(activity))
                            activityTracker.currentActivity = WeakReference(activity)
                            activityTracker.setActivityVisible(activity, hasWindowFocus(activity))
                        } else {
                            activityTracker.setActivityVisible(activity, false)
                        }
                    }
                    // From here on, any request that snapshotted the old pair fails with
                    // SESSION_EPOCH_MISMATCH.
                    sessionEpoch = epochMs
                    sessionClockBase = starting.generation
                    // Per-session state is wiped. screenTaggingEnabled is re-armed so
                    // fragmentFollowUp can fire once more in the new session.
                    activitylessTagQueue.clear()
                    focusDeferredQueue.clear()
                    focusTagLimiter.clear()
                    screenTagState.committedTags.clear()
                    screenTagState.acceptedTagNames.clear()
                    screenTagState.committedTagIds.clear()
                    screenTagState.unacceptedTags.clear()
                    screenTagState.lastTag = null
                    screenTagState.screenTaggingEnabled = true
                    // Buffered tags are replayed one second apart on the session clock.
                    val replayTags = preSessionTagBuffer.takePendingByTag(replaySessionId)
                        .mapIndexed { index, tag -> PreparedPreSessionTag(tag, index * 1000L) }
                    // Example: three buffered tags get offsets 0, 1000 and 2000 in their
                    // sessionRelativeTimeUs field, keeping their submission order.
                    bootstrapGeneration = starting.generation
                    // The active flag is true only for a visible Activity. It makes
                    // completeBootstrap send the initial automatic tag.
                    val entry = ReplayEntry(
                        epochMs,
                        starting.generation,
                        if (activity != null) WeakReference(activity) else null,
                        ArrayDeque(replayTags),
                        carried,
                        activity != null && visible,
                        starting.queued
                    )
                    bootstrap = entry
                    sessionState = entry
                } finally {
                    mainLock.unlock()
                }

                val claimed: Boolean
                // The dispatcher only moves to a newer or equal generation. Example: if
                // lastTransitionEpoch is 7 and this bootstrap is generation 5, the timeline is not
                // cleared and the reset below is skipped.
                tagDispatcher.lock.lock()
                try {
                    if (bootstrapGeneration < tagDispatcher.lastTransitionEpoch) {
                        claimed = false
                    } else {
                        tagDispatcher.lastTransitionEpoch = bootstrapGeneration
                        tagDispatcher.activeSessionEpoch = epochMs
                        tagDispatcher.clearSessionTimelineState.invoke()
                        claimed = true
                    }
                } finally {
                    tagDispatcher.lock.unlock()
                }
                if (claimed) {
                    try {
                        // Restarts frame capture and opens an unknown screen at the new epoch, so
                        // the first tagged screen replaces it. Failures are only logged.
                        val parts = sessionTimelineHolder?.get()
                        parts?.bitmapProducer?.reset(epochMs)
                        parts?.screenContextProvider?.startUnknownScreen(epochMs)
                    } catch (e: Exception) {
                        val builder: SdkEventLogger = sdkEventLogger.event("ScreenTaggingCoordinator::startSession()")
                        builder.put("reason", e.message)
                        builder.send(2)
                    }
                }
            } finally {
                decisionLock.unlock()
            }
        } finally {
            // Drains the bootstrap with no locks held, because the drain takes decisionLock and
            // mainLock itself.
            val entry = bootstrap
            if (entry != null) {
                completeBootstrap(entry)
            }
        }
    }

    /**
     * Drops buffered pre-session tags under the buffer's own lock, nested inside mainLock, and
     * clears both deferred queues. The epoch pair and screenTagState are left as they are.
     */
    override fun reset() {
        mainLock.lock()
        try {
            val buffer = preSessionTagBuffer
            buffer.lock.lock()
            try {
                buffer.pendingSubmissions.clear()
            } finally {
                buffer.lock.unlock()
            }
            activitylessTagQueue.clear()
            focusDeferredQueue.clear()
            focusTagLimiter.clear()
            sessionState = SessionExistsCheck
        } finally {
            mainLock.unlock()
        }
    }

    /**
     * Returns either TagSkipped, describing where the tag was parked or why it was dropped, or the
     * result of processTagRequest. The only synchronous dispatch happens when a session is
     * running, no bootstrap is in progress, and an Activity can be resolved.
     */
    override fun tagScreen(
        activity: Activity?,
        mode: SubmissionMode,
        source: SubmissionSource,
        inferredName: String?,
        providedName: String?
    ): TagResult {
        var resolvedActivity = activity
        var epochSnapshot: Long
        var generationSnapshot: Long
        mainLock.lock()
        try {
            // With no running clock, a tag is buffered only while some session start is under way.
            // Otherwise it is rejected with SESSION_INACTIVE.
            if (!sessionClockStartedProvider.invoke()) {
                if (preSessionBufferAllowedProvider.invoke()) {
                    val bufferedRequest = PendingTag(
                        if (activity != null) WeakReference(activity) else null,
                        mode, source, inferredName, providedName,
                        preSessionBufferSessionIdProvider.invoke()
                    )
                    preSessionTagBuffer.enqueue(bufferedRequest)
                    if (Verbose.verboseEnabled) {
                        try {
                            Verbose.Companion.logInternal("Screen tag '" + (inferredName ?: "<auto>") + "' buffered until session start", Verbose.LogLevel.INFO, Verbose.LogTag.RECORDING)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    return TagSkipped(TagStatus.NOT_INITIALIZED, "Buffered until session starts")
                }
                return TagSkipped(TagStatus.SESSION_INACTIVE, "No active session")
            }

            val activityRef = if (activity != null) WeakReference(activity) else null
            val tag = BufferedActivityTag(
                activityRef, activity != null, mode, source, inferredName, providedName
            )
            // During a start or bootstrap, tags wait on the state object, so they run after the
            // replayed and carried screens.
            val rs = sessionState
            if (rs is StartingPhase) {
                rs.queued.add(tag)
                return TagSkipped(TagStatus.NOT_INITIALIZED, "Queued until session start completes")
            }
            if (rs is ReplayEntry) {
                rs.queuedEvents.add(tag)
                return TagSkipped(TagStatus.NOT_INITIALIZED, "Queued until session bootstrap completes")
            }
            // A tag with no Activity falls back to the tracked current Activity, if that is still
            // alive.
            if (activity == null) {
                resolvedActivity = activityTracker.currentActivity?.get()
            }
            // The epoch pair is snapshotted here and checked again later. A session change in
            // between makes the tag fail instead of landing in the wrong session.
            epochSnapshot = sessionEpoch
            generationSnapshot = sessionClockBase
        } finally {
            mainLock.unlock()
        }

        if (resolvedActivity == null) {
            // The clock value is clamped to zero or more and stored as the pending tag's
            // session-relative time.
            val timestampMs = (clockProvider?.invoke() ?: 0L).coerceAtLeast(0L)
            bufferActivitylessTag(
                mode, source, inferredName, providedName,
                timestampMs, epochSnapshot, generationSnapshot
            )
            return TagSkipped(TagStatus.CONFIGURATION_CHANGING, "Buffered until Activity is available")
        }

        // Not clamped here. resolveAndTag clamps the time to zero or more when it builds the
        // decision.
        val timestampMs = clockProvider?.invoke() ?: 0L

        val request = ScreenTagRequest(
            WeakReference(resolvedActivity),
            mode, source, inferredName, providedName,
            epochSnapshot, generationSnapshot,
            SystemClock.elapsedRealtime(), timestampMs
        )
        return processTagRequest(request)
    }

    /**
     * Processes the request and any fragment follow-ups it produces, depth first. The caller gets
     * the first request's result, and follow-up results are discarded.
     */
    fun processTagRequest(request: ScreenTagRequest): TagResult {
        var overallResult: TagResult? = null

        val workQueue = ArrayDeque<ScreenTagRequest>()
        workQueue.add(request)

        while (!workQueue.isEmpty()) {
            val current = workQueue.removeFirst()

            val activity = current.activityRef.get()
            val outcome = if (activity == null) {
                ProcessedRequest(
                    TagSkipped(TagStatus.CONFIGURATION_CHANGING, "Activity reference lost"),
                    null
                )
            } else {
                val gate: AllowResult
                mainLock.lock()
                try {
                    // A request from another session or generation never reaches the gate. It
                    // fails with SESSION_EPOCH_MISMATCH.
                    gate = if (current.epoch == sessionEpoch && current.generation == sessionClockBase) {
                        sessionGate.evaluateStart(activity, current, activityTracker)
                    } else {
                        AllowResult(TagStatus.SESSION_EPOCH_MISMATCH)
                    }
                } finally {
                    mainLock.unlock()
                }
                if (gate.allow) {
                    // The limiter slot is held for the whole resolve and dispatch, and the finally
                    // releases it even if dispatch throws.
                    focusTagLimiter.acquire(current.id)
                    try {
                        resolveAndTag(activity, current)
                    } finally {
                        focusTagLimiter.release(current.id)
                    }
                } else {
                    val failure: TagSkipped
                    mainLock.lock()
                    try {
                        // gate.reason must not be null whenever allow is false. failTag may park
                        // the request in focusDeferredQueue.
                        failure = failTag(activity, current, gate.reason!!)
                    } finally {
                        mainLock.unlock()
                    }
                    ProcessedRequest(failure, null)
                }
            }

            if (overallResult == null) {
                overallResult = outcome.result
            }
            val followUp = outcome.followUp
            if (followUp != null) {
                // Follow-ups go to the front, so a fragment tag is processed right after the
                // Activity tag that caused it.
                workQueue.addFirst(followUp)
            }
        }

        return overallResult
            ?: TagSkipped(TagStatus.SESSION_INACTIVE, "No tag request to process")
    }

    /**
     * Returns the current state only if it is the ReplayEntry with exactly this start and end.
     * Callers hold mainLock and use a null result to learn that a newer start has replaced their
     * bootstrap.
     */
    fun findBootstrapState(
        startTimeUs: Long,
        endTimeUs: Long
    ): ReplayEntry? {
        val rs = sessionState
        if (rs is ReplayEntry
            && rs.startTime == startTimeUs && rs.endTime == endTimeUs
        ) {
            return rs
        }
        return null
    }

    /**
     * The decision, including the duplicate check and the lastTag snapshot, is made under both
     * locks. Dispatch runs with mainLock released. Acceptance is applied only if nothing changed
     * lastTag in between.
     */
    fun resolveAndTag(
        rawActivity: Activity,
        request: ScreenTagRequest
    ): ProcessedRequest {
        // Phase 1: decision under decisionLock + mainLock.
        // Phase 2: dispatch under decisionLock only.
        decisionLock.lock()
        try {
            val intent: Any
            mainLock.lock()
            try {
                // Checked again under the lock, because processTagRequest released mainLock before
                // this point.
                if (request.epoch != sessionEpoch || request.generation != sessionClockBase) {
                    return ProcessedRequest(
                        TagSkipped(
                            TagStatus.SESSION_EPOCH_MISMATCH, "Session epoch mismatch"
                        ), null
                    )
                }
                val resolved = screenNameResolver.resolveScreenName(rawActivity, request, screenTagState)
                    ?: return ProcessedRequest(
                        TagSkipped(TagStatus.BLANK_NAME, "Screen name is blank"), null
                    )
                val activityId = System.identityHashCode(rawActivity)
                val ignored = try {
                    // A name found in the container's pendingTags list is skipped as ignored. If
                    // reading that list throws, the name is treated as not ignored.
                    ServiceContainer.getInstance().pendingTags.any { it == resolved.name }
                } catch (e: Exception) {
                    false
                }
                if (ignored) {
                    return ProcessedRequest(
                        TagSkipped(TagStatus.IGNORED_NAME, "Screen name is ignored"), null
                    )
                }
                // Example: an Activity already accepted as "Home" gets DUPLICATE_ACTIVITY for an
                // automatic "Home", or DUPLICATE_NAME_RECENT for a manual or fragment "Home". A
                // new name passes.
                val lastOnActivity = screenTagState.acceptedTagNames[activityId]
                if (lastOnActivity == null || lastOnActivity != resolved.name) {
                    val lastTag = screenTagState.lastTag
                    intent = ReadyDecision(
                        ScreenTagDecision(
                            activityId = activityId,
                            epoch = request.epoch,
                            sessionRelativeTimeUs = request.sessionRelativeTimeUs.coerceAtLeast(0L),
                            screenName = resolved.name,
                            tagger = request.tagger ?: "",
                            isManual = resolved.isManual, isFragment = resolved.isFragment
                        ),
                        resolved.resolutionEffect, lastTag?.screenName, lastTag
                    )
                } else {
                    val status = if (!resolved.isManual && !resolved.isFragment) TagStatus.DUPLICATE_ACTIVITY else TagStatus.DUPLICATE_NAME_RECENT
                    val effect = resolved.resolutionEffect
                    // A DefaultSink.instance still clears the pending effect even though the tag is
                    // rejected.
                    if (effect is DefaultSink) {
                        clearPendingEffect(effect, activityId)
                    }
                    intent = RejectedResult(
                        TagSkipped(
                            status,
                            "Screen already tagged for activityId=$activityId"
                        )
                    )
                }
            } finally {
                mainLock.unlock()
            }

            if (intent is RejectedResult) {
                return ProcessedRequest(intent.result, null)
            }

            // Dispatch holds decisionLock and the dispatcher lock but not mainLock, so lifecycle
            // callbacks can still update the tracker meanwhile.
            val ready = intent as ReadyDecision
            val dispatchResult: TagDispatchResult
            tagDispatcher.lock.lock()
            try {
                dispatchResult = tagDispatcher.tagScreen(ready.decision, rawActivity, ready.previousName)
            } finally {
                tagDispatcher.lock.unlock()
            }

            val result = dispatchResult.result
            val accepted = dispatchResult.acceptedTag
            val followUp: ScreenTagRequest?
            if (result !is ScreenNameSuccess) {
                followUp = null
            } else {
                var applied = false
                // A stale or absent accepted tag still returns the dispatcher's success result,
                // but leaves screenTagState unchanged and produces no follow-up.
                if (accepted != null && !dispatchResult.isStale) {
                    mainLock.lock()
                    try {
                        // Apply only if no other tag was recorded since the decision was made.
                        if (accepted.epoch == sessionEpoch && screenTagState.lastTag === ready.decisionBeforeDispatch) {
                            clearPendingEffect(ready.resolutionEffect, ready.decision.activityId)
                            screenTagState.acceptTag(accepted)
                            applied = true
                        }
                    } finally {
                        mainLock.unlock()
                    }
                }
                // A fragment follow-up is considered only when this call itself recorded the tag.
                followUp = if (applied && accepted != null) fragmentFollowUp(rawActivity, accepted) else null
            }
            return ProcessedRequest(result, followUp)
        } finally {
            decisionLock.unlock()
        }
    }

    /**
     * Drops the Activity's unaccepted-tag entry only for the DefaultSink or PassthroughFilter
     * instances. Every other effect, including NoOpFilter, leaves it in place.
     */
    private fun clearPendingEffect(effect: ResolutionEffect, activityId: Int) {
        if (effect != NoOpFilter.instance && (effect == DefaultSink.instance || effect == PassthroughFilter.instance)) {
            screenTagState.unacceptedTags.remove(activityId)
        }
    }

    /**
     * Returns at most one fragment tag request per session. The screenTaggingEnabled flag is used
     * up by the first automatic Activity tag whose fragment lookup resolves, even when that lookup
     * yields no fragment.
     */
    fun fragmentFollowUp(
        activity: Activity,
        tag: AcceptedScreenTag
    ): ScreenTagRequest? {
        val tagger = fragmentTagger ?: return null
        // Consume the pending fragment only for the exact session that produced the activity tag.
        val capturedGeneration: Long?
        mainLock.lock()
        try {
            // Manual tags and tags from an earlier epoch never trigger a fragment lookup. The
            // captured generation ties the follow-up to the current session.
            capturedGeneration = if (tag.epoch == sessionEpoch && !tag.isManual && screenTagState.screenTaggingEnabled) {
                sessionClockBase
            } else {
                null
            }
        } finally {
            mainLock.unlock()
        }
        if (capturedGeneration == null || !fragmentTaggingEnabledProvider.invoke()) return null
        var followUp: ScreenTagRequest? = null
        // The lookup runs outside mainLock. The flag is checked again afterwards because another
        // tag may have used it up meanwhile.
        when (val lookup = tagger.resolveCurrentFragment()) {
            FragmentUnavailable -> {}
            is FragmentResolved -> {
                val claimed: Boolean
                mainLock.lock()
                try {
                    if (tag.epoch == sessionEpoch && screenTagState.screenTaggingEnabled) {
                        screenTagState.screenTaggingEnabled = false
                        claimed = true
                    } else {
                        claimed = false
                    }
                } finally {
                    mainLock.unlock()
                }
                if (!claimed) return null
                val fragment = lookup.fragment
                if (fragment != null) {
                    // The follow-up request carries the Activity tag's epoch and the captured
                    // generation, so it fails the epoch check if the session has changed since.
                    followUp = ScreenTagRequest(
                        WeakReference(activity), SubmissionMode.AUTO_FRAGMENT,
                        SubmissionSource.FRAGMENT_RESUMED, fragment.screenName, null,
                        tag.epoch, capturedGeneration, SystemClock.elapsedRealtime(),
                        (clockProvider?.invoke() ?: 0L).coerceAtLeast(0L)
                    )
                }
            }
        }
        return followUp
    }

    /**
     * Called with mainLock held. Builds the skip result and, for NO_WINDOW_FOCUS, parks the
     * request until focus arrives.
     */
    fun failTag(
        rawActivity: Activity,
        request: ScreenTagRequest,
        status: TagStatus
    ): TagSkipped {
        val activityId = System.identityHashCode(rawActivity)
        if (status == TagStatus.NO_WINDOW_FOCUS) {
            // Keep one deferred request per identical tag until the window gains focus.
            mainLock.lock()
            try {
                var existing: ScreenTagRequest? = null
                for (candidate in focusDeferredQueue) {
                    // Example: two focus-less requests for the same Activity with equal mode,
                    // source and name fields leave only the newer one queued. The older one's
                    // limiter slot is released.
                    if (candidate.activityId == request.activityId && candidate.mode == request.mode && candidate.source == request.source && candidate.providedName == request.providedName && candidate.tagger == request.tagger) {
                        existing = candidate
                        break
                    }
                }
                if (existing != null) {
                    focusDeferredQueue.remove(existing)
                    focusTagLimiter.release(existing.id)
                }
                focusDeferredQueue.add(request)
                focusTagLimiter.acquire(request.id)
            } finally {
                mainLock.unlock()
            }
        }
        // A non-blank manual or fragment name is recorded as committed even though the tag was
        // skipped. A later focus gain then triggers an automatic tag for that Activity.
        if (request.mode == SubmissionMode.MANUAL || request.mode == SubmissionMode.AUTO_FRAGMENT) {
            request.providedName?.takeIf { p -> !p.isBlank() }?.let { p ->
                screenTagState.committedTags[activityId] = p
            }
        }
        return TagSkipped(status, when (status) {
            TagStatus.ACTIVITY_NOT_RESUMED -> "Activity not resumed"
            TagStatus.NO_WINDOW_FOCUS -> "Activity lacks window focus"
            TagStatus.SESSION_INACTIVE -> "Session inactive"
            TagStatus.SESSION_EPOCH_MISMATCH -> "Session epoch mismatch"
            TagStatus.CONFIGURATION_CHANGING -> "Activity changing configurations"
            TagStatus.DEBOUNCED -> "Debounced"
            TagStatus.NOT_INITIALIZED -> "SDK not initialized"
            else -> "Skipped: $status"
        })
    }

    /**
     * A null Activity hashes to 0, so only entries with activityId 0 would match.
     */
    override fun drainFocusDeferredTags(activity: Activity?) {
        val activityId = System.identityHashCode(activity)
        var matched: MutableList<ScreenTagRequest>? = null
        mainLock.lock()
        try {
            if (focusDeferredQueue.isEmpty()) return
            matched = ArrayList<ScreenTagRequest>()
            val iterator = focusDeferredQueue.iterator()
            while (iterator.hasNext()) {
                val deferred = iterator.next()
                if (deferred.activityId == activityId) {
                    // Deferred requests are restamped to the current epoch pair. Without this, a
                    // request parked before a session start would fail the epoch check when
                    // retried.
                    matched.add(deferred.copyWithTiming(sessionEpoch, sessionClockBase))
                    iterator.remove()
                    focusTagLimiter.release(deferred.id)
                }
            }
        } finally {
            mainLock.unlock()
        }
        var i = 0
        val matchedSize = matched!!.size
        // Each request is retried outside the lock. One still lacking focus goes back into the
        // queue through failTag, and exceptions are logged per request.
        while (i < matchedSize) {
            try {
                val req = matched.get(i)
                processTagRequest(req)
            } catch (e: Exception) {
                val builder: SdkEventLogger = sdkEventLogger.event("ScreenTaggingCoordinator::drainFocusDeferredTags()")
                builder.put("reason", e.message)
                builder.send(2)
            }
            i++
        }
    }

    /**
     * Does nothing when automatic tagging is disabled. Any exception from tagScreen is logged
     * rather than thrown into the lifecycle callback.
     */
    override fun triggerAutoTag(activity: Activity, source: SubmissionSource) {
        if (!isAutomaticScreenTaggingEnabled()) return
        try {
            tagScreen(activity, SubmissionMode.AUTO, source, null, null)
        } catch (e: Exception) {
            val builder: SdkEventLogger = sdkEventLogger.event("ScreenTaggingCoordinator::triggerAutoTag()")
            builder.put("reason", e.message)
            builder.send(2)
        }
    }

    /**
     * When visibleAutomaticOnly is true, entries whose mode is not MANUAL stay queued. Each caller
     * in this class passes false.
     */
    override fun drainActivitylessTags(activity: Activity, visibleAutomaticOnly: Boolean) {
        var retained: MutableList<PendingActivitylessTag>?
        mainLock.lock()
        try {
            if (activitylessTagQueue.isEmpty()) return
            retained = ArrayList<PendingActivitylessTag>(activitylessTagQueue.size)
            val iterator = activitylessTagQueue.iterator()
            while (iterator.hasNext()) {
                val pending = iterator.next()
                if (visibleAutomaticOnly && pending.mode != SubmissionMode.MANUAL) continue
                retained.add(pending)
                iterator.remove()
            }
        } finally {
            mainLock.unlock()
        }
        val retainedIter = retained!!.iterator()
        while (retainedIter.hasNext()) {
            val pending = retainedIter.next()
            // The pending tag keeps its original epoch pair. If a new session started since, the
            // retry fails with SESSION_EPOCH_MISMATCH and the tag is dropped.
            val request = ScreenTagRequest(
                WeakReference(activity),
                pending.mode,
                pending.source,
                pending.providedName,
                pending.tagger,
                pending.epoch,
                pending.generation,
                pending.timestampMs,
                pending.sessionRelativeTimeUs
            )
            try {
                val result = processTagRequest(request)
                // Re-queue the tag when the retry still cannot apply.
                if (result is TagSkipped) {
                    // Only not-resumed, no-focus and session-inactive results put the tag back.
                    // Every other skip reason drops it for good.
                    when (result.reason) {
                        TagStatus.ACTIVITY_NOT_RESUMED, TagStatus.NO_WINDOW_FOCUS, TagStatus.SESSION_INACTIVE -> {
                            mainLock.lock()
                            try {
                                activitylessTagQueue.add(pending)
                            } finally {
                                mainLock.unlock()
                            }
                        }
                        else -> {}
                    }
                }
            } catch (e: Exception) {
                val builder: SdkEventLogger = sdkEventLogger.event("ScreenTaggingCoordinator::drainActivitylessTags()")
                builder.put("reason", e.message)
                builder.send(2)
            }
        }
    }

    /**
     * Appends the tag after removing any queued entry with the same mode, source and name fields,
     * so the newest submission wins and moves to the end.
     */
    fun bufferActivitylessTag(
        mode: SubmissionMode,
        source: SubmissionSource,
        inferredName: String?,
        providedName: String?,
        sessionRelativeTimeUs: Long,
        epochMs: Long,
        generationNs: Long
    ) {
        // Preserve the user's timestamp even when the Activity is not dispatchable yet.
        mainLock.lock()
        try {
            val pending = PendingActivitylessTag(
                mode, source, inferredName, providedName,
                epochMs, generationNs, SystemClock.elapsedRealtime(), sessionRelativeTimeUs
            )
            val iterator = activitylessTagQueue.iterator()
            while (iterator.hasNext()) {
                val existing = iterator.next()
                if (existing.mode == pending.mode
                    && existing.source == pending.source
                    && existing.providedName == pending.providedName
                    && existing.tagger == pending.tagger
                ) {
                    iterator.remove()
                }
            }
            activitylessTagQueue.add(pending)
        } finally {
            mainLock.unlock()
        }
    }

    /**
     * Each stage looks up the bootstrap again under mainLock and stops if a newer start replaced
     * it. pendingTask and pendingJob mark the item in flight so that startSession can put it back.
     * The outer loop repeats while this state is still current, which picks up tags queued during
     * the drain.
     */
    fun completeBootstrap(state: ReplayEntry) {
        // Drains replayed tags, the carried screen, the initial automatic screen and queued tags of this bootstrap.
        while (true) {
            val ownerActivity = state.ownerRef?.get()
            val startMicros: Long = state.startTime
            val endMicros: Long = state.endTime

            while (true) {
                val nextReplay: PreparedPreSessionTag
                mainLock.lock()
                try {
                    val rs = findBootstrapState(startMicros, endMicros) ?: break
                    // The replay item is recorded as in flight before mainLock is released. A
                    // concurrent startSession then pushes it back to the head of the queue instead
                    // of losing it.
                    nextReplay = rs.replayQueue.removeFirstOrNull() ?: break
                    rs.pendingTask = nextReplay
                } finally {
                    mainLock.unlock()
                }

                if (Verbose.verboseEnabled) {
                    try {
                        val name = nextReplay.pending.providedName ?: "<auto>"
                        Verbose.Companion.logInternal("Replaying buffered screen tag '$name'", Verbose.LogLevel.INFO, Verbose.LogTag.RECORDING)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                try {
                    replayBufferedTag(nextReplay, ownerActivity, startMicros, endMicros)
                } catch (e: Exception) {
                    val builder: SdkEventLogger = sdkEventLogger.event("ScreenTaggingCoordinator::drainBootstrapReplay()")
                    builder.put("reason", e.message)
                    builder.send(2)
                }
                mainLock.lock()
                try {
                    val rs = findBootstrapState(startMicros, endMicros)
                    // Cleared only if it is still this item, because a restart may already have
                    // moved it back into the queue.
                    if (rs != null && rs.pendingTask === nextReplay) {
                        rs.pendingTask = null
                    }
                } finally {
                    mainLock.unlock()
                }
            }

            var carried: Pair<ScreenTagDecision, Activity>? = null
            mainLock.lock()
            try {
                val rs = findBootstrapState(startMicros, endMicros)
                val decision = rs?.state
                if (rs != null && decision != null) {
                    val carriedActivity = rs.ownerRef?.get()
                    if (carriedActivity == null) {
                        // The carried decision is dropped when its Activity has been collected.
                        rs.state = null
                    } else {
                        carried = decision to carriedActivity
                    }
                }
            } finally {
                mainLock.unlock()
            }
            if (carried != null) {
                // The carried screen is dispatched only while the fact store holds at most one
                // entry, meaning nothing else has been recorded for the session yet.
                if (factLog.snapshot.sorted.size <= 1) {
                    try {
                        dispatchCarriedScreen(carried.first, carried.second, startMicros)
                    } catch (e: Exception) {
                        val builder: SdkEventLogger = sdkEventLogger.event("ScreenTaggingCoordinator::dispatchCarriedScreen()")
                        builder.put("reason", e.message)
                        builder.send(2)
                    }
                }
                mainLock.lock()
                try {
                    val rs = findBootstrapState(startMicros, endMicros)
                    if (rs != null) {
                        rs.state = null
                    }
                } finally {
                    mainLock.unlock()
                }
            }

            var foregroundActivity: Activity? = null
            mainLock.lock()
            try {
                val rs = findBootstrapState(startMicros, endMicros)
                // The active flag means the initial automatic screen is still owed. It is cleared
                // whether or not the tag is sent.
                if (rs != null && rs.active) {
                    foregroundActivity = rs.ownerRef?.get()
                    if (foregroundActivity == null) {
                        rs.active = false
                    }
                }
            } finally {
                mainLock.unlock()
            }
            if (foregroundActivity != null) {
                if (factLog.snapshot.sorted.size <= 1
                    && isAutomaticScreenTaggingEnabled()
                ) {
                    // Tag the foreground screen after the replayed and carried tags.
                    val initial = ScreenTagRequest(
                        WeakReference(foregroundActivity),
                        SubmissionMode.AUTO,
                        SubmissionSource.SERVICE_HANDLER,
                        null,
                        null,
                        startMicros,
                        endMicros,
                        SystemClock.elapsedRealtime(),
                        0L
                    )
                    // Uses the bootstrap's own epoch pair and a session-relative time of 0.
                    try {
                        processTagRequest(initial)
                    } catch (e: Exception) {
                        val builder: SdkEventLogger =
                            sdkEventLogger.event("ScreenTaggingCoordinator::dispatchInitialAutomaticScreen()")
                        builder.put("reason", e.message)
                        builder.send(2)
                    }
                }
                mainLock.lock()
                try {
                    val rs = findBootstrapState(startMicros, endMicros)
                    if (rs != null) {
                        rs.active = false
                    }
                } finally {
                    mainLock.unlock()
                }
            }

            while (true) {
                val next: BufferedActivityTag
                mainLock.lock()
                try {
                    val rs = findBootstrapState(startMicros, endMicros) ?: break

                    val queuedNext = rs.queuedEvents.removeFirstOrNull()
                    if (queuedNext == null) {
                        // The state becomes ExistsStopped only when every stage is empty and
                        // nothing is in flight. If items remain, the bootstrap stays in place for
                        // the next pass.
                        if (rs.replayQueue.isEmpty() && rs.pendingTask == null
                            && rs.pendingJob == null && rs.state == null && !rs.active
                        ) {
                            sessionState = ExistsStopped(startMicros, endMicros)
                        }
                        break
                    }
                    next = queuedNext
                    rs.pendingJob = next
                } finally {
                    mainLock.unlock()
                }
                try {
                    processBufferedActivityTag(next, startMicros, endMicros)
                } catch (e: Exception) {
                    val builder: SdkEventLogger = sdkEventLogger.event("ScreenTaggingCoordinator::drainBootstrapQueue()")
                    builder.put("reason", e.message)
                    builder.send(2)
                }

                mainLock.lock()
                try {
                    val rs = findBootstrapState(startMicros, endMicros)
                    if (rs != null && rs.pendingJob === next) {
                        rs.pendingJob = null
                    }
                } finally {
                    mainLock.unlock()
                }
            }

            mainLock.lock()
            try {
                // Once the state has moved on, through ExistsStopped or a newer start, this entry
                // is marked closed. A rejected later start can then reopen it and drain it again.
                if (sessionState !== state) {
                    state.open = false
                    return
                }
            } finally {
                mainLock.unlock()
            }
        }
    }

    /**
     * A tag bound to an explicit Activity is dropped if that Activity is gone. An unbound tag uses
     * the current Activity, or is parked as activityless under this bootstrap's epoch pair.
     */
    fun processBufferedActivityTag(
        pending: BufferedActivityTag,
        startTimeUs: Long,
        endTimeUs: Long
    ) {
        val activity: Activity?
        if (pending.wasActivityExplicit) {
            // A tag bound to an Activity is dropped once that Activity is gone.
            activity = pending.activityRef?.get()
            if (activity == null) {
                return
            }
        } else {
            mainLock.lock()
            try {
                activity = activityTracker.currentActivity?.get()
            } finally {
                mainLock.unlock()
            }
            if (activity == null) {
                bufferActivitylessTag(
                    pending.mode,
                    pending.source,
                    pending.screenName,
                    pending.tagger,
                    (clockProvider?.invoke() ?: 0L).coerceAtLeast(0L),
                    startTimeUs,
                    endTimeUs
                )
                return
            }
        }
        val timestampMs = clockProvider?.invoke() ?: 0L
        val request = ScreenTagRequest(
            WeakReference(activity),
            pending.mode,
            pending.source,
            pending.screenName,
            pending.tagger,
            startTimeUs,
            endTimeUs,
            SystemClock.elapsedRealtime(),
            timestampMs
        )
        processTagRequest(request)
    }

    /**
     * The bootstrap is checked before and after resolving the Activity, because mainLock is not
     * held in between.
     */
    fun replayBufferedTag(
        buffered: PreparedPreSessionTag,
        activity: Activity?,
        startTimeUs: Long,
        endTimeUs: Long
    ) {
        mainLock.lock()
        try {
            if (findBootstrapState(startTimeUs, endTimeUs) == null) return
        } finally {
            mainLock.unlock()
        }
        val tag = buffered.pending
        val explicitActivity = tag.activityRef?.get()
        val resolvedActivity = if (explicitActivity != null) explicitActivity else activity
        if (resolvedActivity == null) {
            bufferActivitylessTag(
                tag.mode,
                tag.source,
                tag.providedName,
                tag.tagger,
                buffered.sessionRelativeTimeUs,
                startTimeUs,
                endTimeUs
            )
            return
        }
        mainLock.lock()
        try {
            if (findBootstrapState(startTimeUs, endTimeUs) == null) return
            // Marks the replay Activity as resumed and current. The start gate sees it as active,
            // and later unbound tags resolve to it.
            activityTracker.activities.add(System.identityHashCode(resolvedActivity))
            activityTracker.currentActivity = WeakReference(resolvedActivity)
            activityTracker.setActivityVisible(resolvedActivity, hasWindowFocus(resolvedActivity))
        } finally {
            mainLock.unlock()
        }

        val request = ScreenTagRequest(
            WeakReference(resolvedActivity),
            tag.mode,
            tag.source,
            tag.providedName,
            tag.tagger,
            startTimeUs,
            endTimeUs,
            SystemClock.elapsedRealtime(),
            buffered.sessionRelativeTimeUs
        )
        processTagRequest(request)
    }

    /**
     * Rebuilds the carried decision for the new epoch, the current Activity instance and a
     * session-relative time of 0, then dispatches it like resolveAndTag does. The fragment
     * follow-up runs while decisionLock is still held, and resolveAndTag's reentrant lock allows
     * that.
     */
    fun dispatchCarriedScreen(
        carried: ScreenTagDecision,
        activity: Activity,
        startTimeUs: Long
    ) {
        decisionLock.lock()
        try {
            val decision = ScreenTagDecision(
                activityId = System.identityHashCode(activity),
                epoch = startTimeUs,
                sessionRelativeTimeUs = 0L,
                screenName = carried.screenName,
                tagger = carried.tagger,
                isManual = carried.isManual,
                isFragment = carried.isFragment
            )
            val lastTag: ScreenTagDecision?
            mainLock.lock()
            try {
                lastTag = screenTagState.lastTag
            } finally {
                mainLock.unlock()
            }
            val dispatchResult: TagDispatchResult
            tagDispatcher.lock.lock()
            try {
                dispatchResult = tagDispatcher.tagScreen(decision, activity, null)
            } finally {
                tagDispatcher.lock.unlock()
            }
            val accepted = dispatchResult.acceptedTag
            if (dispatchResult.result is ScreenNameSuccess && accepted != null && !dispatchResult.isStale) {
                mainLock.lock()
                try {
                    // Skips recording when the session changed or another tag was accepted during
                    // dispatch, and the follow-up is skipped along with it.
                    if (accepted.epoch != sessionEpoch || screenTagState.lastTag !== lastTag) return
                    screenTagState.acceptTag(accepted)
                } finally {
                    mainLock.unlock()
                }
                val followUp = fragmentFollowUp(activity, accepted)
                if (followUp != null) {
                    processTagRequest(followUp)
                }
            }
        } finally {
            decisionLock.unlock()
        }
    }

    /**
     * Gaining focus first retries parked tags for this Activity. An automatic tag follows only if
     * a manual or fragment name has been committed for this Activity.
     */
    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        mainLock.lock()
        try {
            activityTracker.setActivityVisible(activity, hasFocus)
        } finally {
            mainLock.unlock()
        }
        if (hasFocus) {
            drainActivitylessTags(activity, false)
            drainFocusDeferredTags(activity)
        }
        val hasCurrentScreen: Boolean
        mainLock.lock()
        try {
            hasCurrentScreen = (screenTagState.committedTags[System.identityHashCode(activity)]) != null
        } finally {
            mainLock.unlock()
        }
        if (hasFocus && hasCurrentScreen) {
            triggerAutoTag(activity, SubmissionSource.WINDOW_FOCUS)
        }
    }

    /**
     * Marks the Activity resumed and current, drains parked tags, then always asks for an
     * automatic lifecycle tag.
     */
    override fun onActivityPostResumed(activity: Activity) {
        mainLock.lock()
        try {
            activityTracker.activities.add(System.identityHashCode(activity))
            activityTracker.currentActivity = WeakReference(activity)
        } finally {
            mainLock.unlock()
        }
        // Deliver tags buffered while no Activity was available.
        drainActivitylessTags(activity, false)
        if (hasWindowFocus(activity)) {
            drainFocusDeferredTags(activity)
        }
        triggerAutoTag(activity, SubmissionSource.LIFECYCLE)
    }

    /**
     * Updates the tracker and drains parked tags like post-resume does.
     */
    override fun onActivityResumed(activity: Activity) {
        mainLock.lock()
        try {
            activityTracker.activities.add(System.identityHashCode(activity))
            activityTracker.currentActivity = WeakReference(activity)
        } finally {
            mainLock.unlock()
        }
        drainActivitylessTags(activity, false)
        if (hasWindowFocus(activity)) {
            drainFocusDeferredTags(activity)
        }
        // Below API 29 (Q) resume also triggers an automatic tag. On newer versions only
        // post-resume and focus changes do.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            triggerAutoTag(activity, SubmissionSource.LIFECYCLE)
        }
    }

    /**
     * Forgetting the accepted name means the next resume of this Activity instance is tagged again
     * instead of being rejected as a duplicate.
     */
    override fun onActivityStopped(activity: Activity) {
        mainLock.lock()
        try {
            val activityId = System.identityHashCode(activity)
            activityTracker.activities.remove(activityId)
            activityTracker.visibility.remove(activityId)
            screenTagState.acceptedTagNames.remove(System.identityHashCode(activity))
        } finally {
            mainLock.unlock()
        }
        val activityId = System.identityHashCode(activity)
        mainLock.lock()
        try {
            // Focus-deferred requests for a stopped Activity are discarded and their limiter slots
            // released.
            val iterator: MutableIterator<ScreenTagRequest> = focusDeferredQueue.iterator()
            while (iterator.hasNext()) {
                val deferred = iterator.next()
                if (deferred.activityId == activityId) {
                    iterator.remove()
                    focusTagLimiter.release(deferred.id)
                }
            }
        } finally {
            mainLock.unlock()
        }
    }

    /** The session clock has been resolved for the session in service start or running. */
    private fun sessionClockStarted(): Boolean = LifecycleManager.instance?.hasActiveSession() == true

    /** A session start is under way but its clock is not resolved yet, so tags wait for it. */
    private fun preSessionBufferAllowed(): Boolean = preSessionBufferSessionId() != null

    /** The local id of the session being started, which buffered tags are kept for. */
    private fun preSessionBufferSessionId(): String? = when (val state = LifecycleManager.instance?.state?.value) {
        is VerifyingSession -> state.localSessionId
        is InitializingState -> state.session.localSessionId
        is ServiceStarting -> state.session.localSessionId
        else -> null
    }

    /**
     * Starts the session clock once for [replaySessionId] (any starting session when null), at
     * [sessionTimestampUs] on the elapsed-realtime clock.
     */
    private fun startRuntimeClockIfNeeded(sessionTimestampUs: Long, replaySessionId: String?): Boolean =
        LifecycleManager.instance?.resolveSession(sessionTimestampUs / 1000L, replaySessionId) != null

    companion object {
        @JvmStatic
        fun isAutomaticScreenTaggingEnabled(): Boolean {
            try {
                // The config flag decides. Any failure, including the holder not being this config
                // type, counts as enabled.
                return (ServiceContainer.getInstance().configHolder as UXConfigHolder).config.isAutomaticScreenNameTaggingEnabled
            } catch (ignored: Exception) {
                return true
            }
        }

        @JvmStatic
        fun hasWindowFocus(activity: Activity): Boolean {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return activity.hasWindowFocus()
                }
                val window = activity.window
                if (window != null) {
                    val decorView = window.decorView
                    if (decorView != null) {
                        return decorView.hasWindowFocus()
                    }
                }
            } catch (ignored: Exception) {
            }
            return false
        }
    }
}
