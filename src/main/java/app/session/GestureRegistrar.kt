/*
 * Records orientation changes as gestures and attaches Android's tap and scale detectors to one
 * GestureTracker, which receives every recognized gesture. registerGestureDetectors must succeed
 * with a real context before onTouchEvent does anything; it then installs onTouchEvent as
 * ScreenContext's touch listener, so window touches reach both detectors. The stored orientation
 * lives in ScreenshotStateHolder.
 */
package app.session

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.uxcam.screenaction.log.Verbose
import rules.OcclusionRulesRepository
import screenshot.ScreenshotStateHolder

internal class GestureRegistrar(
    encodeState: EncodeState,
    private val screenTagManager: ScreenResolver,
    occlusionRepository: OcclusionRulesRepository,
    private val screenshotStateHolder: ScreenshotStateHolder,
    private val sdkEventLogger: SdkEventLogger,
    var rageClickDetector: RageTapTracker,
    private val uxGestureListener: GestureTracker
) : ScreenActionTracker, TimelineHandler {
    override val tagState: ScreenResolver get() = screenTagManager
    override val eventLogger: SdkEventLogger get() = sdkEventLogger

    /** A newly accepted screen records an orientation change since the last one. */
    override fun postAcceptSideEffects(activity: Activity) = checkOrientationChange(activity)

    /**
     * Both stay null until registration succeeds, so onTouchEvent ignores events before then.
     */
    private var gestureDetector: GestureDetector? = null
    private var scaleGestureDetector: ScaleGestureDetector? = null
    
    /**
     * With stored 1 (portrait) and the activity reporting 2 (landscape), while running and
     * unlocked, 2 is stored and one type 10 gesture is recorded; a later call that sees 2 again
     * records nothing. A null activity records a gesture and leaves the stored value unchanged.
     */
    override fun checkOrientationChange(activity: Activity?) {
        val orientation = activity?.resources?.configuration?.orientation
        val storedOrientation = screenshotStateHolder.currentOrientation()

        if ((orientation == null || storedOrientation != orientation) && !screenshotStateHolder.isOrientationLocked) {
            val lifecycleManager = LifecycleManager.instance
            // Outside RunningState nothing is stored, so a later call detects the same change
            // again.
            if (lifecycleManager != null && lifecycleManager.stateFlow.value is RunningState) {
                if (orientation != null) {
                    screenshotStateHolder.setOrientation(orientation)
                }
                // Record orientation change gesture
                uxGestureListener.recordGesture(
                    10,
                    0f,
                    0f,
                    GestureTracker.createSnapshot()
                )
            }
        }
    }
    
    /** Hands a window's touch event to the detectors (ScreenContext.recordTouch, once registered). */
    fun onTouchEvent(event: MotionEvent) {
        gestureDetector?.onTouchEvent(event)
        scaleGestureDetector?.onTouchEvent(event)
    }

    override fun registerGestureDetectors(context: Context?) {
        // Initialize gesture detectors if not already created
        if (gestureDetector == null && context != null) {
            // Links the rage tap tracker to the listener, and points its touch target at the
            // listener only if no target is set yet.
            uxGestureListener.swipeState = rageClickDetector
            if (rageClickDetector.touchTarget == null) {
                rageClickDetector.touchTarget = uxGestureListener
            }
            
            try {
                // Because of the main-looper Handler, the detector posts delayed callbacks such as
                // long press on the main thread.
                gestureDetector = GestureDetector(
                    context,
                    uxGestureListener,
                    Handler(Looper.getMainLooper())
                )
                gestureDetector!!.setOnDoubleTapListener(uxGestureListener)
                scaleGestureDetector = ScaleGestureDetector(context, uxGestureListener)
                // Touch routing starts only after both detectors exist.
                ScreenContext.touchListener = ::onTouchEvent
            } catch (e: Exception) {
                val tag = Verbose.LogTag.DEFAULT
                // Errors are logged only when verbose and debug are both on, and are otherwise
                // dropped; a later call retries only if gestureDetector is still null.
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Exception while registering GestureDetector: ${e.message}",
                            Verbose.LogLevel.ERROR,
                            tag
                        )
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
            }
        }
    }
}
