/*
 * Builds one FramePacket from the current activity. It checks the occlusion gate, reads the
 * display rotation and orientation, and takes the screen name and aliases from the segmenter and
 * the occlusion tracker. It then captures the screenshot and clips the context's validity to the
 * frame. Only a built packet is counted, submitted and marked as its context's first frame.
 * Cancellation is rethrown, and any other failure is reported through SdkEventLogger and yields
 * null.
 */
package app.session

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import app.screenshot.ScreenshotModule
import app.session.BackendSessionStore
import java.lang.ref.WeakReference
import kotlin.coroutines.cancellation.CancellationException

/**
 * Captures one frame together with its screen context. Returns null when the frame is skipped
 * or the capture fails.
 */

internal suspend fun ScreenshotManager.captureFrame(): FramePacket? {
    // The id is taken before any check, so skipped or failed attempts still use one and packet ids
    // can have gaps.
    val frameId = captureCounter.incrementAndGet()
    val originalTimestamp = System.currentTimeMillis()
    // This monotonic instant drives the gate, the validity window and the capture duration, while
    // originalTimestamp is only carried as wall-clock time.
    val nowNs = nowNsProvider()

    try {
        if (!isScreenClear(nowNs)) return logGateNotReady(frameId)
        val activeActivity = BackendSessionStore.currentContext() as? Activity ?: run {
            telemetry.recordCaptureSkipped(
                frameId,
                "no_activity"
            )
            return null
        }
        // Below API 30 the rotation comes from the deprecated defaultDisplay; otherwise it comes
        // from activity.display, with ROTATION_0 when that is null.
        val sessionStartRotation = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION") activeActivity.windowManager.defaultDisplay.rotation
        } else {
            activeActivity.display?.rotation ?: Surface.ROTATION_0
        }
        val sessionStartOrientation = activeActivity.resources.configuration.orientation

        val screenContext = screenContextProvider.currentOrDefaultScreen()

        // Tracker failures become null, so capture goes on without occlusion aliases. In the
        // timestamp path, 1500 ms becomes 1_500_000 µs, and a record with contextId 0 is dropped.
        val frameOcclusion = try {
            occlusionContextResolverProvider()?.let { tracker ->
                if (screenContext.contextId != 0L) {
                    // Look up the record registered under this context id
                    tracker.factLog.snapshot.byContext[screenContext.contextId]?.let { tracker.resolve(it) }
                } else {
                    // Convert the capture timestamp to microseconds and look up the record active then
                    val timestampUs =
                        ServiceContainer.getInstance().sessionClock().adjustedElapsedMs(nowNs) * 1_000L
                    tracker.factLog.findRecordAt(timestampUs)?.takeIf { it.contextId != 0L }
                        ?.let { tracker.resolve(it) }
                }
            }
        } catch (e: Exception) {
            null
        }
        val segmenterScreen = try {
            occlusionScreenStateProvider()
        } catch (e: Exception) {
            null
        }
        // The segmenter's name wins over the tracker's and blank names are skipped, so a blank
        // segmenter name and " Home " give "Home".
        val resolvedScreen = sequenceOf(
            segmenterScreen?.screenName,
            frameOcclusion?.currentScreenName
        ).firstOrNull { !it.isNullOrBlank() }?.trim()
        val transitionFromScreen = segmenterScreen?.previousScreenName
        val occlusionScreenAliases = (frameOcclusion?.aliases ?: emptyList()) + listOfNotNull(
            segmenterScreen?.legacyScreenName
        )
        val occludedScreens = (listOf(screenContext.primaryScreen) +
                screenContext.overlayScreens).map { it.name }
        // Aliases come first and duplicates keep their first position: aliases [Home] and screens
        // [Home, Dialog] give [Home, Dialog].
        val resolvedOccludedScreens: List<String> = buildList {
            addAll(occlusionScreenAliases)
            addAll(occludedScreens)
        }.filter { it.isNotBlank() }.distinct()

        // Capture pixels and view roots
        val captureResult = captureScreenshot(
            activity = activeActivity,
            screenName = screenContext.primaryScreen.name,
            currentScreen = resolvedScreen,
            fromScreenName = transitionFromScreen,
            occlusionSnapshot = segmenterScreen?.transitionOcclusionSnapshot,
            contextId = screenContext.contextId,
            previouslyOccluded = screenContext.stableFromNs != null,
            occludedScreens = resolvedOccludedScreens
        ) ?: run {
            telemetry.recordCaptureSkipped(
                frameId,
                "capture_failed"
            )
            return null
        }

        // For example, with validFromNs 200 and a frame at 150, the copy starts its validity at
        // 150.
        val adjustedScreenContext = if (screenContext.stableFromNs != null && nowNs < screenContext.validFromNs) {
            // Frame arrives before the context becomes valid: start its validity at this frame
            ScreenContext2(screenContext.contextId, screenContext.primaryScreen, screenContext.overlayScreens,
                nowNs, screenContext.stableFromNs, screenContext.validToNs, screenContext.sessionEpoch)
        } else {
            screenContext
        }

        val frameViewRootsContext =
            OcclusionContext(WeakReference(activeActivity), captureResult.viewRoots.filterNotNull())
        val capturedImage = captureResult.bitmap

        // Convert nano timestamp to milliseconds
        val frameTimestampMs = ServiceContainer.getInstance().sessionClock().adjustedElapsedMs(nowNs)

        // Because of the adjustment above, a stable context always passes the validFromNs test, so
        // only validToNs decides: with validToNs 500, a frame at 499 is READY_FOR_OCCLUSION and
        // one at 500 is CAPTURED.
        val captureDecision = when {
            adjustedScreenContext.stableFromNs != null && nowNs >= adjustedScreenContext.validFromNs -> {
                // Still before the end of the context's validity window
                if (adjustedScreenContext.validToNs == null || nowNs < adjustedScreenContext.validToNs) {
                    CaptureState.READY_FOR_OCCLUSION
                } else {
                    CaptureState.CAPTURED
                }
            }
            else -> CaptureState.CAPTURED
        }

        return FramePacket(
            frameId = frameId,
            bitmap = capturedImage,
            rotation = sessionStartRotation,
            orientation = sessionStartOrientation,
            monotonicCaptureNs = nowNs,
            wallClockMs = originalTimestamp,
            captureTimeRelativeMs = frameTimestampMs, // Millis
            screenContext = adjustedScreenContext,
            state = captureDecision,
            captureMethod = captureResult.captureMethod, // Propagate capture method
            captureDurationMs = ((SystemClock.elapsedRealtimeNanos() - nowNs) / 1_000_000),
            returnToPool = captureResult.returnToPool,
            occlusionContext = frameViewRootsContext,
            occlusionConfirmed = screenContext.contextId != 0L
        ).also {
            // Counting, submission and the first-frame mark happen only once a packet has been built.
            telemetry.sessionCount.incrementAndGet()

            // The unadjusted screenContext is submitted, not adjustedScreenContext.
            submitCapture(screenContext, frameTimestampMs, nowNs)

            // The screen's first frame is captured: its transition gate may open
            screenContext.contextId.let { token ->
                if (token != 0L) {
                    // A failed mark is ignored, so the packet is still returned.
                    runCatching {
                        ScreenshotModule.getInstance().screenshotRepository().markFirstFrameCaptured(token)
                    }
                }
            }
        }

    } catch (e: CancellationException) {
        // CancellationException is an Exception, so this catch must come first, or cancelling the
        // coroutine would be reported as a capture error and return null.
        throw e
    } catch (e: Exception) {
        // Every other exception is counted, logged and reported, and the frame becomes null.
        telemetry.errorCount.incrementAndGet()
        Log.d("EncodingTelemetry", "recordCaptureError: frameId=$frameId, error=${e.message}")
        val params = SdkEventLogger().event("Frame Capture Error")
        params.put("site_of_error", "EncodingTelemetry::recordCaptureError()")
        params.put("frame_id", frameId.toString())
        params.put("error", e.message)
        params.send(1)

        return null
    }
}

/**
 * The skip reason is the first signal that is not ready; if none is found, for example with an
 * empty list, the reason is gate_not_ready. The function always returns null, so the caller can
 * return its result directly.
 */
private fun ScreenshotManager.logGateNotReady(frameId: Long): FramePacket? {
        // Get the actual blocking signal for logging
        val blockingSignal = occlusionState.signals.firstOrNull { !it.isReady() }
        val reason = blockingSignal?.describe() ?: "not_ready"

        telemetry.recordCaptureSkipped(frameId, "gate_$reason")
        return null
}
