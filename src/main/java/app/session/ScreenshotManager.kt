/*
 * Captures an activity's screen from a window scan and an overlay controller, and judges whether
 * occlusion allows capture, with a two-second cap. It also records capture events through the
 * event sink. reset() sets the session epoch token and clears the per-context dedup set.
 * submitCapture() then drops events from other epochs and any context id it has already seen.
 * Until the first reset, the token holds Long.MIN_VALUE and no epoch check applies.
 */
package app.session

import android.app.Activity
import android.os.SystemClock
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import occlusion.OcclusionManager
import app.transition.TransitionOcclusionSnapshot
import app.transition.ScreenSnapshot
import app.screenshot.ScreenshotModule

internal class ScreenshotManager(
    internal val screenContextProvider: ScreenTransitionTracker,
    private val sessionRepository: SessionPropertyStore,
    internal val telemetry: EncodingTelemetry,
    config: FramePipelineConfig,
    private val eventSink: EventSink?,
) {

    // Holder of the occlusion signals read by isScreenClear()
    internal val occlusionState by lazy {
        // Built on first access by constructing a PipelineBuilder over this manager and invoking
        // it.
        PipelineBuilder(this)()
    }

    // Current time source in nanoseconds
    internal val nowNsProvider: () -> Long = { SystemClock.elapsedRealtimeNanos() }

    // Capture counter
    internal val captureCounter = AtomicLong(0L)

    // Async scope for background processing
    internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Capture-in-progress flag, cleared on reset
    private val isCapturing = AtomicBoolean(false)

    /**
     * reset() cancels every job in this concurrent set and then empties it.
     */
    private val pendingCaptureJobs = Collections.newSetFromMap(ConcurrentHashMap<Job, Boolean>())

    /**
     * Context ids already submitted. add() returns false for a repeat, so each id yields at most
     * one CaptureEvent until reset clears the set.
     */
    internal val capturedContexts = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())
    /**
     * Long.MIN_VALUE is the sentinel for no epoch set yet, and while it holds, submitCapture
     * accepts any epoch.
     */
    private val activeToken = AtomicLong(Long.MIN_VALUE)

    /**
     * Captures the activity's screen. Returns null when there is no current session,
     * the view scan reported an error, no bitmap was produced, or the capture failed.
     */
    suspend fun captureScreenshot(
        activity: Activity,
        screenName: String,
        currentScreen: String?,
        fromScreenName: String?,
        occlusionSnapshot: TransitionOcclusionSnapshot?,
        contextId: Long?,
        previouslyOccluded: Boolean,
        occludedScreens: List<String>,
    ) : CaptureResult? {
        try {
            val uxTracker = ServiceContainer.getInstance().getUxTracker()

            // With no current session, the method returns before any window scan or view report.
            val currentSession = sessionRepository.activity ?: return null

            val displayMetrics = activity.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels

            val scan = uxTracker.bridge.collectWindows(activity)
            // Views are reported only for a scan with no fallback reason, and the same condition
            // makes the method return null below.
            if (scan.fallbackReason == null) {
                val reportedViews = scan.windows.mapTo(ArrayList(scan.windows.size)) { it.rootData }
                uxTracker.reportViews(activity, reportedViews, currentSession, screenWidth)
            }
            if (scan.fallbackReason != null) {
                return null
            }

            val viewSnapshots = scan.windows.map { it.rootData }
            val capturer = OcclusionManager.getInstance().getOverlayController(activity.applicationContext)
            val (bitmap, captureMethod, callback) = capturer.captureWindows(
                activity,
                scan.windows,
                screenWidth,
                screenHeight,
                screenName,
                currentScreen,
                fromScreenName,
                occlusionSnapshot,
                contextId,
                previouslyOccluded,
                occludedScreens,
            )
            if (bitmap != null) {
                // A captureMethod that is not a String is reported as "Unknown".
                return CaptureResult(bitmap, viewSnapshots, captureMethod as? String ?: "Unknown", callback)
            }
            return null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine is still cancelled, and every
            // other throwable becomes a null result.
            throw e
        } catch (e: Throwable) {
            return null
        }
    }

    /**
     * Returns true when all occlusion signals are ready, or when occlusion
     * has persisted longer than the time cap.
     */
    fun isScreenClear(now: Long): Boolean {
        val signals = occlusionState.signals
        // An empty signal list counts as all clear, because all() returns true for it.
        val allClear = signals.all(Readiness::isReady)
        if (allClear) {
            // Clearing the anchor makes the next occluded call start a new timing window.
            occludedSinceNs = 0L
            return true
        }
        // For example, the first occluded call at 5_000_000_000 ns sets the anchor. A call at
        // 7_000_000_001 ns gives 2_000_000_001 > cap and returns true. Exactly 2 s later it still
        // returns false, because the comparison is strict.
        if (occludedSinceNs == 0L) occludedSinceNs = now
        // Allow capture after persistent occlusion beyond a time cap
        val elapsed = now - occludedSinceNs
        val occlusionTimeCapNs = 2_000_000_000L
        return elapsed > occlusionTimeCapNs
    }

    /**
     * Returns the provider's value, or [default] if the provider throws.
     */
    internal fun readBooleanOrDefault(default: Boolean, provider: () -> Boolean): Boolean =
        try {
            provider()
        } catch (_: Throwable) {
            default
        }

    // occlusion debounce anchor
    private var occludedSinceNs = 0L

    // Provider for occlusion metadata
    internal val occlusionContextResolverProvider: () -> ScreenEventLocator? = ProviderFactory

    // Provider for occlusion screen state
    internal val occlusionScreenStateProvider: () -> ScreenSnapshot? = provide@{
        ScreenshotModule.getInstance().screenshotRepository().getSnapshot()
    }

    fun reset(sessionEpoch: Long) {
        activeToken.set(sessionEpoch)
        capturedContexts.clear()

        // A failed refresh is swallowed, so the reset still cancels jobs and clears the capture
        // flag.
        runCatching {
            OcclusionManager.getInstance().requestRefresh()
        }

        // Cancel and clear in-flight captures
        pendingCaptureJobs.toList().forEach { it.cancel() }
        pendingCaptureJobs.clear()

        isCapturing.set(false)
    }

    fun submitCapture(
        contextSnapshot: ScreenContext2,
        timestampMs: Long,
        captureTimestampNs: Long,
    ) {
        // With no sink, the dedup set is left untouched, so a later call with a sink can still
        // record this context.
        val sink = eventSink ?: return
        val expectedToken = activeToken.get()
        // For example, with the token at 7, a snapshot from epoch 6 is dropped before its id
        // enters the dedup set.
        if (expectedToken != Long.MIN_VALUE && contextSnapshot.sessionEpoch != expectedToken) {
            return
        }
        if (!capturedContexts.add(contextSnapshot.contextId)) {
            return
        }

        sink.addFact(
            CaptureEvent(
                contextId = contextSnapshot.contextId,
                timestampMs = timestampMs,
                captureTimestampNs = captureTimestampNs,
            )
        )
    }
}
