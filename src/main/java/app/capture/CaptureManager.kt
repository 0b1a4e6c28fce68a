/*
 * Runs screen captures through the orchestrator on a private coroutine scope and hands each result
 * to a caller's callback on the main thread. startCapture reserves one of two capture slots,
 * builds a CaptureRequest in captureInternal, then passes the bitmap, occlusion rects and
 * pool-return function through a DeliveryGate. A bitmap is delivered only if tryDeliver succeeds;
 * otherwise it goes back through recycleBitmap. Each gate stays in a shared set until its job
 * completes, so cancelAll can cancel every one before it cancels the scope.
 */
package app.capture

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import roots.RootData
import app.transition.TransitionOcclusionSnapshot
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CaptureManager(
    private val orchestrator: CaptureOrchestrator,
    private val optionsProvider: OcclusionChecker? = null,
    private val windowSource: ViewOcclusionCoordinator? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * SupervisorJob keeps one failed capture job from cancelling the scope or its other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Counts jobs that hold a capture slot; completion handlers decrement it, and tryAcquireSlot
     * is the only place it goes up.
     */
    private val activeCount = AtomicInteger(0)
    /**
     * A concurrent set, because completion handlers may remove gates on any thread while cancelAll
     * iterates over it.
     */
    private val handles = Collections.newSetFromMap(ConcurrentHashMap<DeliveryGate, Boolean>())

    companion object {
        private const val MAX_ACTIVE_CAPTURES = 2
    }

    /**
     * Explicit dimensions win only when both are positive; width 0 and height 500 falls through to
     * the decor view, then to display metrics, and to a fixed size if reading them throws.
     */
    private fun resolveSize(activity: Activity, width: Int, height: Int): Pair<Int, Int> {
        if (width > 0 && height > 0) {
            return Pair(width, height)
        }
        return try {
            val decorView = activity.window.peekDecorView()
            if (decorView != null && decorView.width > 0 && decorView.height > 0) {
                Pair(decorView.width, decorView.height)
            } else {
                val metrics = activity.resources.displayMetrics
                Pair(metrics.widthPixels, metrics.heightPixels)
            }
        } catch (e: Exception) {
            Pair(1080, 1920)
        }
    }

    private fun hasComposePopup(rootData: List<RootData>): Boolean {
        return rootData.any { isComposePopup(it.view) }
    }

    /**
     * Matches on the runtime class name. A name is a match only if it contains both substrings, in
     * any letter case.
     */
    private fun isComposePopup(view: View): Boolean {
        return try {
            val namespace = view.javaClass.name
            namespace.contains("compose", ignoreCase = true) &&
                namespace.contains("popup", ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    suspend fun captureWindows(
        activity: Activity,
        captureWindows: List<CaptureWindow>,
        width: Int,
        height: Int,
        screenTagName: String?,
        occlusionScreenName: String?,
        previousScreenName: String?,
        transitionSnapshot: TransitionOcclusionSnapshot?,
        screenshotBaseScreenLabel: Long?,
        isFullScreenshot: Boolean,
        occlusionAliases: List<String>
    ): Triple<Bitmap?, Any?, ((Bitmap) -> Unit)?> {
        return captureInternal(
            activity = activity,
            captureWindows = captureWindows,
            width = width,
            height = height,
            screenTagName = screenTagName,
            occlusionScreenName = occlusionScreenName,
            previousScreenName = previousScreenName,
            transitionSnapshot = transitionSnapshot,
            screenshotBaseScreenLabel = screenshotBaseScreenLabel,
            isFullScreenshot = isFullScreenshot,
            occlusionAliases = occlusionAliases
        )
    }

    /**
     * Any failed result or non-cancellation exception becomes a triple of nulls, so callers never
     * see capture errors.
     */
    private suspend fun captureInternal(
        activity: Activity,
        captureWindows: List<CaptureWindow>,
        width: Int = 0,
        height: Int = 0,
        screenTagName: String? = null,
        occlusionScreenName: String? = null,
        previousScreenName: String? = null,
        transitionSnapshot: TransitionOcclusionSnapshot? = null,
        screenshotBaseScreenLabel: Long? = null,
        isFullScreenshot: Boolean = true,
        occlusionAliases: List<String> = emptyList()
    ): Triple<Bitmap?, Any?, ((Bitmap) -> Unit)?> {
        return try {
            val (targetWidth, targetHeight) = resolveSize(activity, width, height)
            // Without an OcclusionChecker, or when it returns null, a default OcclusionConfig is
            // used.
            val occlusionPrefs = optionsProvider?.resolve(
                activity, screenTagName, occlusionScreenName
            ) ?: OcclusionConfig()
            val snapshotProvider = windowSource?.createPipeline(true)
            val defaultRootData = captureWindows.map { it.rootData }
            val hasCompose = hasComposePopup(defaultRootData)
            // The bitmap always has the resolved size, a scaling factor of 1.0 and ARGB_8888
            // pixels.
            val request = CaptureRequest(
                activity = activity,
                captureWindowSet = CaptureWindowSet(captureWindows),
                scalingFactor = 1.0f,
                hasComposePopups = hasCompose,
                requirements = ResourceRequirements(
                    width = targetWidth,
                    height = targetHeight,
                    config = Bitmap.Config.ARGB_8888
                ),
                occlusionPreferences = occlusionPrefs,
                screenTagName = screenTagName,
                occlusionScreenName = occlusionScreenName,
                previousScreenName = previousScreenName,
                occlusionAliases = occlusionAliases,
                transitionOcclusionSnapshot = transitionSnapshot,
                occlusionSnapshotProvider = snapshotProvider,
                screenContextId = screenshotBaseScreenLabel,
                isScreenContextStable = isFullScreenshot
            )
            val result = orchestrator.capture(request)
            if (result.isSuccess) {
                val outcome = result.getOrThrow()
                Triple(outcome.bitmap, outcome.crossPlatformOcclusionRects, outcome.returnToPool)
            } else {
                Triple(null, null, null)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Triple(null, null, null)
        }
    }

    fun startCapture(
        activity: Activity,
        captureWindows: List<CaptureWindow>,
        width: Int,
        height: Int,
        screenTagName: String?,
        occlusionScreenName: String?,
        previousScreenName: String?,
        transitionSnapshot: TransitionOcclusionSnapshot?,
        screenshotBaseScreenLabel: Long?,
        isFullScreenshot: Boolean,
        callback: (Bitmap?, Any?, ((Bitmap) -> Unit)?) -> Unit
    ): DeliveryGate {
        // This one counter is given to the gate; the same gate both delivers and cancels.
        val state = AtomicInteger(0)

        if (!tryAcquireSlot()) {
            // Too many captures in flight: report an empty result instead of capturing.
            lateinit var rejectionHandle: DeliveryGate
            // The job starts lazily so that rejectionHandle is assigned before the body reads it;
            // reading it unset would throw. This path took no slot, so its completion handler does
            // not decrement activeCount.
            val rejectionJob = scope.launch(start = CoroutineStart.LAZY) {
                withContext(Dispatchers.Main) {
                    if (rejectionHandle.tryDeliver()) {
                        callback(null, null, null)
                    }
                }
            }
            rejectionHandle = DeliveryGate(rejectionJob, state)
            handles.add(rejectionHandle)
            rejectionJob.invokeOnCompletion { handles.remove(rejectionHandle) }
            rejectionJob.start()
            return rejectionHandle
        }

        lateinit var handle: DeliveryGate

        // Started lazily for the same reason: the body reads handle, which is assigned only after
        // launch returns.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            var capturedTriple: Triple<Bitmap?, Any?, ((Bitmap) -> Unit)?>? = null
            try {
                capturedTriple = captureInternal(
                    activity,
                    captureWindows,
                    width,
                    height,
                    screenTagName,
                    occlusionScreenName,
                    previousScreenName,
                    transitionSnapshot,
                    screenshotBaseScreenLabel,
                    isFullScreenshot
                )
                // NonCancellable lets delivery or recycling finish even if the job is cancelled
                // after the capture returns, so the bitmap is not lost.
                withContext(NonCancellable + Dispatchers.Main) {
                    val triple = capturedTriple ?: return@withContext
                    val capturedBitmap = triple.first
                    // When tryDeliver fails, for example because the gate was already cancelled,
                    // the bitmap is recycled instead of delivered.
                    if (handle.tryDeliver()) {
                        try {
                            callback(capturedBitmap, triple.second, triple.third)
                        } catch (t: Throwable) {
                            capturedBitmap?.let { it.recycleBitmap(triple.third) }
                            // Cleared after recycling so that the finally block does not recycle
                            // the same bitmap again.
                            capturedTriple = null
                            throw t
                        }
                    } else {
                        capturedBitmap?.let { it.recycleBitmap(triple.third) }
                    }
                    // Ownership now rests with the callback; clearing it keeps the finally block
                    // from recycling a delivered bitmap.
                    capturedTriple = null
                }
            } finally {
                // Release a bitmap that was captured but never handed over.
                capturedTriple?.let {
                    it.first?.let { b -> b.recycleBitmap(it.third) }
                }
            }
        }

        handle = DeliveryGate(job, state)
        handles.add(handle)
        // Registered before start, so the slot is released however the job ends: success, failure
        // or cancellation.
        job.invokeOnCompletion {
            handles.remove(handle)
            activeCount.decrementAndGet()
        }
        job.start()

        return handle
    }

    // Reserves one of the limited capture slots without locking.
    private fun tryAcquireSlot(): Boolean {
        // Compare-and-set loop: with a count of 1, a CAS from 1 to 2 takes the slot. If another
        // thread reached 2 first, the CAS fails, the loop reads 2 again and returns false.
        while (true) {
            val current = activeCount.get()
            if (current >= MAX_ACTIVE_CAPTURES) return false
            if (activeCount.compareAndSet(current, current + 1)) return true
        }
    }

    /**
     * Gates are cancelled before the scope. After scope.cancel, jobs launched from it are
     * cancelled before their bodies run, so later startCapture calls never invoke their callback.
     */
    fun cancelAll() {
        handles.forEach { it.tryCancel() }
        scope.cancel()
    }
}
