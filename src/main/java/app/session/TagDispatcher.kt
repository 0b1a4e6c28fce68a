/*
 * Turns one screen tag decision into a recorded screen transition, or into a skip result that
 * undoes its side effects. tagScreen first drops tags from another session epoch and reserves a
 * context id from factLog. It then captures an occlusion snapshot, tells the screenshot repository
 * and the screen context provider about the change, and clears overlay state left by the previous
 * screen. After that it adds the transition under factLog's lock unless the last one has the same
 * name, and runs the timeline handler only while that id is still the current one. Every skip
 * after the id is reserved goes through discardScreenTransition, which rolls those changes back.
 */
package app.session

import android.app.Activity
import app.transition.TransitionOcclusionSnapshot
import app.session.BackendSessionStore
import com.uxcam.screenshot.model.UXCamBlur
import com.uxcam.screenshot.model.UXCamOverlay
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import occlusion2.EffectType
import occlusion.OcclusionManager
import app.screenshot.ScreenshotModule

/**
 * sdkEventLogger and sessionHolder are only passed on to the ScreenEnvironmentUpdater;
 * legacyScreenNameResolver maps a screen name to a second name that is kept as an occlusion alias.
 */
internal class TagDispatcher(
    private val timelineHandler: TimelineHandler,
    sdkEventLogger: SdkEventLogger,
    sessionHolder: SessionTimelineHolder?,
    private val factLog: FactStore,
    val clearSessionTimelineState: () -> Unit,
    private val legacyScreenNameResolver: (String) -> String?,
) {
    val lock: ReentrantLock = ReentrantLock()
    private val environmentUpdater =
        ScreenEnvironmentUpdater(
            factLog,
            sessionHolder,
            sdkEventLogger
        )
    /**
     * Long.MIN_VALUE is below every other Long, so any real epoch compares as newer than this
     * starting value.
     */
    var lastTransitionEpoch: Long = Long.MIN_VALUE
    /**
     * While this is null, tagScreen accepts tags of any epoch; once it is set, only tags with
     * exactly this epoch get past the first check.
     */
    var activeSessionEpoch: Long? = null

    fun tagScreen(
        tag: ScreenTagDecision,
        activity: Activity,
        activityName: String?
    ): TagDispatchResult {
        // Read once into a local, so the comparison and the skip message use the same value even
        // if the field is changed meanwhile.
        val activeEpoch = activeSessionEpoch
        if (activeEpoch != null && tag.epoch != activeEpoch) {
            return TagDispatchResult(
                result =
                    TagSkipped(
                        TagStatus.SESSION_EPOCH_MISMATCH,
                        details = "Stale screen tag epoch=${tag.epoch}; active=$activeEpoch"
                    )
            )
        }
        val screenInfo =
            with(tag) {
                ScreenInfo(
                    name = screenName,
                    isUserTagged = isManual,
                    isFragment = isFragment,
                    tagger = tagger
                )
            }

        BackendSessionStore.getContext()
        // getAndIncrement hands out the id and advances the counter in one step: with nextId at 7,
        // this tag gets 7 and the counter moves to 8.
        val screenId = factLog.nextId.getAndIncrement()

        // Capture the occlusion snapshot of the new screen; any failure yields no snapshot
        val occlSnapshot: TransitionOcclusionSnapshot? =
            try {
                val engine = ScreenshotModule.getInstance()
                val ses = engine.sensitiveViewRegistry.getSensitiveRects()
                val tree = engine.composeOcclusionRepository
                // Views found by the inspector are preferred; a null or empty result, or any
                // exception, falls back to getVisibleViews for the same activity.
                val viewSnapshots =
                    try {
                        // Use the view inspector to discover view snapshots
                        ServiceContainer.instance
                        val core = ServiceContainer.getInstance()
                        val ceStore = core.getCeStore()
                        val inspectedViews =
                            ceStore.viewInspector?.let { inspector ->
                                ceStore.inspectViews(activity, inspector, ceStore.inspectionOptions)
                            }
                        if (!inspectedViews.isNullOrEmpty()) {
                            inspectedViews
                        } else {
                            // Fallback to the SDK's own view extraction
                            ScreenEnvironmentUpdater.getVisibleViews(activity)
                        }
                    } catch (e: Exception) {
                        ScreenEnvironmentUpdater.getVisibleViews(activity)
                    }
                // The roots are replaced before rects() is read, so the rectangles come from this
                // activity's views and not from an earlier screen.
                tree.updateRoots(viewSnapshots)
                val rects = tree.rects()
                // A snapshot is made only when at least one sensitive rect or composed rect
                // exists; otherwise no snapshot is passed on.
                if (ses.isNotEmpty() || rects.isNotEmpty()) TransitionOcclusionSnapshot(ses, rects) else null
            } catch (e: Exception) {
                null
            }
        // Signal occlusion detector: screen name changed
        try {
            // isStable false marks the detector's screen as mid-transition;
            // discardScreenTransition later sends isStable true when the tag is dropped.
            ScreenshotModule.getInstance().screenshotRepository().updateSnapshot(
                screenInfo.name,
                previousScreenName = activityName,
                contextId = null,
                isStable = false,
                transitionOcclusionSnapshot = occlSnapshot,
                legacyScreenName = null
            )
        } catch (e: Exception) {
        }
        val transitionStarted =
            try {
                environmentUpdater.screenSource?.get()?.screenContextProvider?.recordScreenChangeStart(
                    fromScreen = activityName ?: "unknown",
                    toScreen = screenInfo.name,
                    contextId = screenId
                )
                // Counts as started whenever screenSource yields a non-null value and nothing
                // threw, even if screenContextProvider was null and no change start was recorded.
                environmentUpdater.screenSource?.get() != null
            } catch (e: Exception) {
                false
            }

        // Release stale overlay state from previous screens before the new screen
        try {
            // Overlay and sensitive-view state of earlier screens is cleared before this screen's
            // occlusion rule is looked up; failures here do not stop the tag.
            ScreenshotModule.getInstance().composeOcclusionRepository.releaseFor(activity)
            ScreenshotModule
                .getInstance()
                .sensitiveViewRegistry
                .clear2()
            OcclusionManager
                .getInstance()
                .getOcclusionController()
                ?.releaseDetachedOverlays()
            OcclusionManager
                .getInstance()
                .getOcclusionController()
                ?.clearBands()
        } catch (e: Exception) {}

        val findOcclusion = OcclusionLookup.findOcclusion(screenInfo.name)
        // Blur keeps its radius and overlay keeps its color, and both carry the without-gesture
        // flag; any other lookup result means no occlusion and ignoreGesture is false.
        val occlusionEffect =
            when (findOcclusion) {
                is UXCamBlur ->
                    OcclusionDescriptor(
                        type = EffectType.BLUR,
                        blurRadius = findOcclusion.blurRadius,
                        withoutGesture = findOcclusion.isWithoutGesture
                    )
                is UXCamOverlay ->
                    OcclusionDescriptor(
                        type = EffectType.OVERLAY,
                        color = findOcclusion.color,
                        withoutGesture = findOcclusion.isWithoutGesture
                    )
                else -> null
            }

        val legacyScreenName =
            try {
                // A resolver that throws is handled the same as one that finds no legacy name.
                legacyScreenNameResolver(screenInfo.name)
            } catch (e: Exception) {
                null
            }

        // Blank names are dropped and duplicates merged: name "Home" with legacy "Home" gives
        // ["Home"], and name "Home" with a blank legacy name also gives ["Home"].
        val aliases =
            arrayOf(
                screenInfo.name.takeIf { !it.isBlank() },
                legacyScreenName?.takeIf { !it.isBlank() },
            ).filterNotNull().distinct()

        val screenTransition =
            ScreenTransition(
                contextId = screenId,
                screenName = screenInfo.name,
                rawSessionTimeUs = tag.sessionRelativeTimeUs,
                isUserTagged = screenInfo.isUserTagged,
                tagger = screenInfo.tagger,
                occlusion = occlusionEffect,
                ignoreGesture = occlusionEffect?.withoutGesture == true,
                occlusionAliases = aliases,
            )

        // Invalid name - skip
        if (screenInfo.name.isBlank()) {
            // The blank check comes after the id was reserved and the detectors were notified, so
            // those steps must be undone here.
            discardScreenTransition(screenId, transitionStarted)
            return TagDispatchResult(
                result = TagSkipped(TagStatus.BLANK_NAME, "Screen name is blank")
            )
        }

        // Atomic deduplication and addition - prevents race between check and add
        // Returns true if added, false if the last transition has the same name
        val added =
            factLog.lock.withLock {
                // The snapshot is expected to always hold a first record; a last transition with
                // contextId 0 never counts as a duplicate, so the first real screen is always
                // added.
                val lastTransition = factLog.snapshot.first!!
                if (lastTransition.contextId != 0L && lastTransition.screenName == screenInfo.name) {
                    false
                } else {
                    factLog.addRecord(screenTransition)
                    true
                }
            }

        // Duplicate - skip
        if (!added) {
            discardScreenTransition(screenId, transitionStarted)
            // A repeated name from a manual or fragment tag reports DUPLICATE_NAME_RECENT; a
            // repeated name from an activity tag reports DUPLICATE_ACTIVITY.
            val status =
                if (screenInfo.isUserTagged || screenInfo.isFragment) {
                    TagStatus.DUPLICATE_NAME_RECENT
                } else {
                    TagStatus.DUPLICATE_ACTIVITY
                }
            return TagDispatchResult(
                result = TagSkipped(reason = status, details = "Screen already tagged: ${screenInfo.name}")
            )
        }

        // Run the timeline only while this transition is still the latest one
        if (factLog.currentContextId() == screenId) {
            // This branch runs only while this record is still the current one; if a newer tag was
            // added after the lock was released, the else branch reports success but marks it
            // stale.
            CheckpointManager.current.recordFact("screen_transition_threshold")

            val timeline = timelineHandler as TimelineHandler
            val result =
                try {
                    if (screenInfo.name.isBlank()) {
                        Rejected(RejectReason.BLANK_NAME)
                    } else {
                        // The tag name is set before the side effects run; a failure inside
                        // postAcceptSideEffects is reported at level 2, but the screen is still
                        // committed.
                        timeline.tagState.screenTagName = screenInfo.name
                        try {
                            timeline.postAcceptSideEffects(activity)
                        } catch (e: Exception) {
                            val report = timeline.eventLogger.event("TimelineHandler::postAcceptSideEffects()")
                            report.put("reason", e.message)
                            report.send(2)
                        }
                        CommittedViewState(screenInfo.name)
                    }
                } catch (e: Exception) {
                    // Any other failure inside the timeline step turns into a TIMELINE_REJECTED
                    // result, which removes the record below.
                    e.printStackTrace()
                    val report = timeline.eventLogger.event("TimelineHandler::setupTimelineHandler()")
                    report.put("reason", e.message)
                    report.send(2)
                    Rejected(RejectReason.TIMELINE_REJECTED)
                }

            when (result) {
                is CommittedViewState -> {
                    // Checked again after the timeline ran, because another tag may have added a
                    // newer record meanwhile; in that case no acceptedTag is returned and the
                    // result is marked stale.
                    val stillNotEnded = factLog.currentContextId() == screenId
                    environmentUpdater.onScreenAccepted(
                        screenInfo.copy(name = result.screenName),
                        activityName,
                        screenId,
                        activity,
                        legacyScreenName
                    )

                    return TagDispatchResult(
                        result = ScreenNameSuccess(result.screenName),
                        acceptedTag =
                            if (stillNotEnded) {
                                AcceptedScreenTag(
                                    activityId = tag.activityId,
                                    contextId = screenId,
                                    epoch = tag.epoch,
                                    name = result.screenName,
                                    tagger = tag.tagger,
                                    isManual = tag.isManual,
                                    isFragment = tag.isFragment
                                )
                            } else {
                                null
                            },
                        isStale = !stillNotEnded
                    )
                }

                else -> {
                    // A rejection undoes the record that was added under the lock, then rolls back
                    // the detector state for this id.
                    factLog.removeRecord(screenId)
                    discardScreenTransition(screenId, transitionStarted)
                    val status =
                        when ((result as Rejected).reason) {
                            RejectReason.BLANK_NAME -> TagStatus.BLANK_NAME
                            RejectReason.TIMELINE_REJECTED -> TagStatus.TIMELINE_REJECTED
                        }
                    return TagDispatchResult(
                        result = TagSkipped(status, "Screen was not accepted by timeline")
                    )
                }
            }
        } else {
            // A newer transition is already current, so the environment is still updated for this
            // screen, but no accepted tag is returned.
            environmentUpdater.onScreenAccepted(
                screenInfo,
                activityName,
                screenId,
                activity,
                legacyScreenName
            )
            return TagDispatchResult(
                result = ScreenNameSuccess(screenInfo.name),
                isStale = true
            )
        }
    }

    /**
     * Rolls back what tagScreen did for an id it does not keep: the pending screen change, the
     * captured contexts, the record, the reserved id when possible, and the occlusion detector's
     * screen.
     */
    private fun discardScreenTransition(
        screenId: Long,
        transitionStarted: Boolean
    ) {
        // Screen the occlusion detector currently holds; re-sent below unless blank or already current
        var detectorScreen: String? =
            try {
                // Read before the record is removed, so this is the name the detector got for the
                // discarded tag.
                ScreenshotModule
                    .getInstance()
                    .screenshotRepository()
                    .getSnapshot()
                    .screenName
            } catch (e: Exception) {
                null
            }
        val screenContext = environmentUpdater.screenSource?.get()
        if (screenContext != null) {
            try {
                val provider = screenContext.screenContextProvider
                if (provider != null) {
                    val current = provider.currentScreen.get()
                    val previous = provider.stableScreen.get()
                    // Roll back a screen change that has not been completed
                    if (current != null && current.stableFromNs == null && previous != null) {
                        provider.currentScreen.compareAndSet(current, previous)
                    }
                    // Setting -1 clears the start time of the transition that was being tracked.
                    provider.transitionStartNs.set(-1L)
                }
            } catch (e: Exception) {}
        }
        if (screenContext != null) {
            try {
                screenContext.bitmapProducer.capturedContexts.remove(screenId)
            } catch (e: Exception) {}
        }
        try {
            environmentUpdater.factLog.removeRecord(screenId)
        } catch (e: Exception) {}
        if (!transitionStarted) {
            // The id is handed back only if nothing was allocated after it: with screenId 7 and
            // nextId 8 the counter returns to 7, but if another tag already took 8 the counter
            // stays at 9.
            environmentUpdater.factLog.nextId.compareAndSet(screenId + 1L, screenId)
        }
        val currentScreen = environmentUpdater.factLog.currentScreenName()
        // The detector's screen is sent as the previous name only when it is non-blank and differs
        // from the screen the fact log now reports.
        if (detectorScreen == null || detectorScreen.isBlank() || detectorScreen == currentScreen) {
            detectorScreen = null
        }
        val currentId = environmentUpdater.factLog.currentContextId()
        try {
            // The detector is reset to the fact log's current screen and id, marked stable, with
            // no occlusion snapshot and no legacy name.
            ScreenshotModule.getInstance().screenshotRepository().updateSnapshot(
                currentScreen,
                detectorScreen,
                currentId,
                true,
                null,
                null
            )
        } catch (e: Exception) {}
    }
}
