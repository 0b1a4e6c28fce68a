/*
 * Turns Android gesture-detector callbacks into recorded gesture facts for a running session. At
 * touch-down a TouchContext captures the session time and a snapshot of screen actions under the
 * finger; later callbacks turn raw coordinates into GestureData that pass through session, pause
 * and occlusion gates. Scroll pieces are buffered in pendingGestures and merged into one scroll
 * gesture when a swipe, a new touch, another gesture or reset ends them. Each gesture is then
 * either logged directly on an occluded screen or first matched to a target view and screen
 * action, and finally written to the frame store and fed to rage tap tracking. Screen actions
 * reported from outside go through handleTapOnScreen, which links them to a recent gesture or
 * queues them for resolveTargetView.
 */
package app.session

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText

import com.uxcam.SdkEnvironment
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenaction.models.UXCamOccludeView
import com.uxcam.screenaction.models.UXCamView
import com.uxcam.screenshot.ai.AITextOcclusionEngine
import com.uxcam.screenshot.ai.ScreenshotFallbackAITextOcclusionEngine
import com.uxcam.screenshot.model.UXCamAITextOcclusion

import screentracker.ScreenTracker
import app.session.ResultCallback

import gesture.GestureData
import gesture.GestureListener
import gesture.GestureType
import roots.RootData

import snapshot.ScreenActionSnapshot
import snapshot.SnapshotBuilder

import com.uxcam.internal.DefaultInternalApiFacade
import com.uxcam.internal.InternalApiFacadeFactory
import app.privacy.SensitiveRoot
import app.privacy.ViewDetectionMode
import app.screenshot.ScreenshotModule
import occlusion2.ScreenName
import app.session.BackendSessionStore

import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.locks.ReentrantLock

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Captures touch gestures during a recording session.
 *
 * Implements [ScaleGestureDetector.SimpleOnScaleGestureListener],
 * [GestureDetector.OnGestureListener], and [GestureDetector.OnDoubleTapListener]
 * to detect taps, double taps, long presses, flings and scrolls.
 *
 * Gestures are matched to a target [UXCamView] and handed to the [ScreenTracker].
 * A screen action snapshot ([TouchContext]) is taken at ACTION_DOWN time and
 * refreshed in [onRawTouch] when a new touch starts.
 */
internal class GestureTracker(
    val actionDispatcher: ScreenTracker,
    val viewScanner: ActivityViewCollector
) : ScaleGestureDetector.SimpleOnScaleGestureListener(), GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener {

    /**
     * Rage tap state; when null, trackSwipe does nothing, and reset only flushes it if it is set.
     */
    var swipeState: RageTapTracker? = null
    /**
     * Scroll pieces (type 12) paired with the TouchContext they were recorded under, oldest first;
     * flushPending and routeAction merge and then clear them.
     */
    val pendingGestures: MutableList<ConfigPair> = Collections.synchronizedList(mutableListOf<ConfigPair>())
    /**
     * Runs the delayed confirmTap checks on the main thread; reset removes every pending callback
     * it holds.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Maps each GestureData instance, by identity rather than equals, to the result of its first
     * logGesture call so later sendEvent calls for the same object add updates instead of logging
     * again; guarded by resultLock.
     */
    val resultCache = IdentityHashMap<GestureData, RecordedGestureRef>()
    /**
     * Screen actions from handleTapOnScreen that matched no gesture, newest last and capped at 16;
     * read and consumed by the Flutter branch of resolveTargetView under recentLock.
     */
    val recentActions = ArrayDeque<GestureListener>()
    val resultLock = ReentrantLock()
    val recentLock = ReentrantLock()

    /**
     * Context of the most recent touch; written by onDown, onRawTouch and confirmTap and read from
     * the gesture callbacks, so a delayed confirmTap can compare it by identity to see if a newer
     * touch replaced it.
     */
    @Volatile
    var currentTouch: TouchContext? = null

    /**
     * Stateless helpers; updateResponsive is called from finishAction with the resolved screen
     * action.
     */
    companion object {

        /** Snapshot with the current session time and no screen actions. */
        fun createSnapshot(): TouchContext {
            // Used by dispatchGesture when no touch has been seen yet, so the gesture is timed at
            // dispatch rather than at touch-down.
            val now = ServiceContainer.getInstance().sessionClock().elapsedMicros()
            return TouchContext(now, ScreenActionSnapshot.EMPTY)
        }

        /**
         * Builds occlusion views for every occlusion registered under the root views of [views].
         */
        fun buildOccludeViews(views: List<RootData?>?, event: GestureData): ArrayList<UXCamOccludeView> {
            // An empty result also comes back when views is null or no root has registered
            // entries; null roots and roots with no view are skipped.
            val occludeViews = ArrayList<UXCamOccludeView>()
            if (views == null) {
                return occludeViews
            }
            val registry = ScreenshotModule.getInstance().sensitiveViewRegistry
            val activityName = event.getActivityName()
            for (root in views) {
                val rootDataView = root?.view
                if (rootDataView != null) {
                    // Entries are looked up per root view, so two RootData sharing one root
                    // produce duplicate occlude views.
                    for (entry in registry.entriesFor(SensitiveRoot(rootDataView.rootView))) {
                        val view = entry.view
                        // The constructor flag is true only for entries registered manually rather
                        // than detected.
                        val occludeView = UXCamOccludeView(entry.source == ViewDetectionMode.MANUAL)
                        // Held weakly so a recorded occlusion does not keep a detached view alive;
                        // callers must handle get() returning null.
                        occludeView.view = WeakReference<View>(view)
                        occludeView.stopTrackingGestures = entry.blockGestures
                        occludeView.activityName = activityName
                        occludeViews.add(occludeView)
                    }
                }
            }
            return occludeViews
        }

        /**
         * True only for a non-null engine that is an instance of the fallback engine; if that
         * class cannot be loaded or linked, the error is logged and the result is false.
         */
        fun isFallbackEngine(engine: AITextOcclusionEngine?): Boolean {
            return engine != null && try {
                ScreenshotFallbackAITextOcclusionEngine::class.java.isInstance(engine)
            } catch (e: ClassNotFoundException) {
                Verbose.debugW({ "AI text occlusion fallback is missing: ${e.message}" }, Verbose.LogTag.DEFAULT)
                false
            } catch (e: LinkageError) {
                Verbose.debugW({ "AI text occlusion fallback is missing: ${e.message}" }, Verbose.LogTag.DEFAULT)
                false
            }
        }

        /**
         * Sets the responsive flag and screen action on g from the resolved viewHierarchy; the
         * flag is only ever set to true here, so any other case leaves whatever value g already
         * carries.
         */
        fun updateResponsive(
            viewHierarchy: GestureListener?,
            g: GestureData
        ) {
            viewHierarchy?.let {
                Verbose.debugD(
                    {
                        "Screen action ${it.getName()}, ${it.getBounds()}"
                    }, Verbose.LogTag.DEFAULT
                )
            }

            val enabled = ServiceContainer.getInstance().settings.screenActionsEnabled
            // Type 10 and a disabled screen-action setting count as responsive without looking at
            // any view.
            if (g.getGestureType() == 10 || !enabled) {
                g.setResponsive(true)
            } else {
                if (viewHierarchy != null) {
                    g.setScreenAction(viewHierarchy)

                    // Single tap (0), double tap (1) and long press (6) take the view's own
                    // responsive state; on Flutter the flag is left as it was.
                    if (g.getGestureType() == 0
                        || g.getGestureType() == 1
                        || g.getGestureType() == 6
                    ) {
                        val view = viewHierarchy.view
                        if (view != null && SdkEnvironment.platform != "flutter") {
                            g.setResponsive(view.isResponsive())
                        }
                    } else {
                        val uxCamView = viewHierarchy.view
                        // Only scroll pieces or a merged scroll (11) are checked against scroll
                        // directions; other swipes without a scroll are left unchanged.
                        if (uxCamView != null && (g.isPartOfScroll() || g.getGestureType() == 11)) {
                            g.setScreenAction(viewHierarchy)
                            val isScrollableUp = uxCamView.isScrollableUp()
                            val isScrollableDown = uxCamView.isScrollableDown()
                            val isScrollableLeft = uxCamView.isScrollableLeft()
                            val isScrollableRight = uxCamView.isScrollableRight()
                            // Each swipe type is paired with one scroll direction, e.g. type 2 is
                            // responsive only if the view can still scroll up; a merged scroll
                            // (11) is always responsive once it has a view.
                            if (g.getGestureType() == 2 && isScrollableUp) {
                                g.setResponsive(true)
                            } else if (g.getGestureType() == 3 && isScrollableDown) {
                                g.setResponsive(true)
                            } else if (g.getGestureType() == 4 && isScrollableRight) {
                                g.setResponsive(true)
                            } else if (g.getGestureType() == 5 && isScrollableLeft) {
                                g.setResponsive(true)
                            } else if (g.getGestureType() == 11) {
                                g.setResponsive(true)
                            }
                        }
                    }

                    // The loop walks the recorded gestures newest first and stops at the first
                    // merged scroll, so only that one gets the update; the null action JSON leaves
                    // its screen action unchanged.
                    if (g.isPartOfScroll()) {
                        // Carry the responsive state over to the latest recorded scroll gesture
                        val responsive = g.isResponsive()
                        val snapshot = ServiceContainer.getInstance().getFrameStore()
                        val gestureSource = snapshot.gestures()
                        for (i in gestureSource.indices.reversed()) {
                            val hg = gestureSource[i]
                            if (hg.snapshot.gesture == 11) {
                                val edit = GestureScreenActionUpdated(
                                    hg.gestureId,
                                    responsive, null
                                )
                                snapshot.addFact(edit)
                                break
                            }
                        }
                    }

                    // Building the log text calls into the screen action and may throw; any such
                    // exception is ignored so logging can never stop the gesture.
                    try {
                        Verbose.debugD({
                            "UXCam event ${
                                GestureType.nameOf(
                                    g.getGestureType()
                                )
                            } added RESPONSIVE ${g.isResponsive()} x: ${g.getX()} y: ${g.getY()} time: ${g.getTime()} screenAction name: ${g.getScreenAction().getName()} screenAction Id: ${g.getScreenAction().getId()} orientation: ${g.getOrientation()}"
                        }, Verbose.LogTag.DEFAULT)
                    } catch (_: Exception) {

                    }
                }
            }
        }
    }

    // ── Public Lifecycle ──────────────────────────────────────────────────────

    fun reset() {
        // Flushing first sends any buffered scroll as a gesture before state is cleared, so it is
        // not lost.
        flushPending()
        swipeState?.flushRageTaps()
        recentLock.lock()
        try {
            recentActions.clear()
        } finally {
            recentLock.unlock()
        }
        // Drops pending confirmTap callbacks so none can replace currentTouch after the reset.
        mainHandler.removeCallbacksAndMessages(null)
    }

    // ── Gesture Entry Point ──────────────────────────────────────────────────

    /**
     * On ACTION_DOWN, replaces the snapshot of the current touch when a new one
     * can be built; otherwise schedules a re-check after the tap timeout.
     */
    fun onRawTouch(event: MotionEvent?) {
        if (event != null && event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Without a context from onDown there is nothing to refresh, so the event is ignored.
            val touch = currentTouch ?: return
            val x = Math.round(event.rawX)
            val y = Math.round(event.rawY)

            // The refreshed snapshot keeps the original touch time; only its screen actions
            // change.
            val tree = buildSnapshot(x, y, 2)
            if (!tree.isEmpty()) {
                currentTouch = TouchContext(touch.rawSessionTimeUs, tree)
                return
            }
            // An empty snapshot may mean the views were not ready yet, so the same point is tried
            // again after the tap timeout.
            scheduleTapCheck(x, y)
        }
    }

    /**
     * Uses the context of the current touch, or a fresh timestamp with no screen actions when
     * there is none.
     */
    fun dispatchGesture(type: Int, x: Float, y: Float) {
        val snapshot =
            currentTouch ?: createSnapshot()
        recordGesture(type, x, y, snapshot)
    }

    /**
     * Builds a screen action snapshot for the point ([x], [y]) from the views
     * of the current activity.
     */
    fun buildSnapshot(x: Int, y: Int, source: Int): ScreenActionSnapshot {
        // Every failure path, including any Throwable, returns the empty snapshot, so callers only
        // need to check isEmpty().
        try {
            if (!ServiceContainer.getInstance().settings.screenActionsEnabled) {
                return ScreenActionSnapshot.EMPTY
            }
            val context = BackendSessionStore.currentContext()
            if (context !is Activity) {
                return ScreenActionSnapshot.EMPTY
            }
            val screen = ServiceContainer.getInstance().getSessionStore().activity ?: return ScreenActionSnapshot.EMPTY
            val mode = ServiceContainer.getInstance().settings.captureMode
            // Only visible views of the current activity are collected, keyed by the identity hash
            // of the context to reuse viewScanner's cache.
            val views = viewScanner.collectVisibleViews(
                context, screen, mode, System.identityHashCode(context), viewScanner.viewCache
            )
            // The source value picks the builder: ordinal 0 uses the full build, 1 the
            // screen-named build, any other the light build.
            val index = SnapshotMode.ordinalOf(source)
            if (index != 0) {
                if (index != 1) {
                    return SnapshotBuilder.buildLight(views, x, y)
                }
                // A null or empty screen name is sent as "unknown".
                val screenName = ServiceContainer.getInstance().getFrameStore().currentScreenName()
                return SnapshotBuilder.buildForScreen(
                    views, if (screenName == null || screenName.isEmpty()) "unknown" else screenName, x, y
                )
            }
            return SnapshotBuilder.build(views, x, y)
        } catch (e: Throwable) {
            Verbose.debugE(
                { "Failed to build screen action snapshot: " + (e.message ?: e.toString()) },
                Verbose.LogTag.EVENT
            )
            return ScreenActionSnapshot.EMPTY
        }
    }

    /**
     * Converts raw coordinates into a [GestureData] and dispatches it.
     */
    fun recordGesture(type: Int, x: Float, y: Float, gd: TouchContext) {
        try {
            // Gates run in order: session running, gatekeeper, an occlusion set to drop gestures
            // on the screen recorded at touch time, then pause; each rejection returns quietly.
            if (ServiceContainer.getInstance().getLifecycleManager().state.value !is RunningState) {
                Verbose.debugD({"Gesture blocked: session not started (gesture=$type, x=$x, y=$y)"}, Verbose.LogTag.DEFAULT)
                return
            }
            val ceStore = ServiceContainer.getInstance().getSessionStore()
            if (!GestureGatekeeper.isGestureAllowed(ceStore)) return
            val rawTime = gd.rawSessionTimeUs

            // Check if current screen has withoutGesture occlusion
            val record = ServiceContainer.getInstance().getFrameStore().findRecordAt(rawTime)
            // The screen is taken from the frame record at the touch time, not the current screen,
            // so a gesture that ends after navigation is judged by where it started.
            val currentOcclusion = OcclusionLookup.findOcclusion(if (record != null) record.screenName else "unknown")
            if (currentOcclusion != null && currentOcclusion.isWithoutGesture) {
                return
            }

            if (ceStore.paused) {
                Verbose.debugD({"Gesture blocked: recording is paused (gesture=$type, x=$x, y=$y)"}, Verbose.LogTag.DEFAULT)
                return
            }

            // toInt truncates, so 120.7 becomes 120, while the snapshots in onDown and onRawTouch
            // round the same value to 121.
            val xInt = x.toInt()
            val yInt = y.toInt()
            // The time argument is the touch time in seconds, e.g. 2,500,000 µs becomes 2.5f; the
            // same point is passed twice, once as position and once as target.
            val event = GestureData(
                type,
                gd.rawSessionTimeUs / 1000000f,
                xInt, yInt, xInt, yInt,
                System.currentTimeMillis()
            )
            // Exceptions anywhere here or in routeAction and below are caught and only logged, so
            // a failed gesture never reaches the gesture detector.
            routeAction(event, gd)
        } catch (e: Exception) {
            Verbose.debugE({"Failed to register gesture: ${e.message ?: e.toString()}"}, Verbose.LogTag.EVENT)
        }
    }

    // ── Double-Tap Confirmation (main thread Handler) ────────────────────────

    /**
     * Re-checks the current touch after the tap timeout.
     */
    fun scheduleTapCheck(x: Int, y: Int) {
        // The touch is captured now so confirmTap can check it is still current when it runs.
        val touch = currentTouch ?: return
        mainHandler.postDelayed({
            confirmTap(touch, x, y)
        }, ViewConfiguration.getTapTimeout().toLong())
    }

    /**
     * Rebuilds the snapshot at ([x], [y]) and installs it as the current touch
     * if [gd] is still current and, when [gd] had views, the new views share a
     * root view with them.
     */
    fun confirmTap(
        gd: TouchContext,
        x: Int,
        y: Int
    ) {
        // A later touch already replaced this one.
        if (currentTouch !== gd) return
        // A failed or empty rebuild leaves the current touch untouched.
        val snapshot = buildSnapshot(x, y, 3)
        if (snapshot.isEmpty()) return

        // If the original snapshot had views, the new one must share a root view with any of them;
        // e.g. a new first view inside a dialog window is rejected when the original views were in
        // the activity window.
        val originalRoots = gd.screenActionSnapshot.getViews()
        if (!originalRoots.isEmpty()) {
            if (snapshot.getViews().isEmpty()) return
            // A cleared weak reference or missing root aborts the update.
            val newRoot = (snapshot.getViews()[0] as UXCamView).getView().get()?.rootView ?: return
            var sameRoot = false
            for (origHolder in originalRoots) {
                val origRoot = (origHolder as UXCamView).getView().get()?.rootView
                if (origRoot != null && origRoot === newRoot) {
                    sameRoot = true
                    break
                }
            }
            if (!sameRoot) return
        }
        // Keeps the original touch time and swaps in the confirmed snapshot.
        currentTouch = TouchContext(gd.rawSessionTimeUs, snapshot)
    }

    /**
     * Called only from recordGesture; the screen size and orientation are stamped before any
     * buffering so buffered scroll pieces carry them too.
     */
    fun routeAction(event: GestureData, gd: TouchContext) {
        val occlusionSdkGuard = ScreenshotModule.getInstance()
        val config = occlusionSdkGuard.displayInfo()
        event.setScreenSize(config.getWidth(), config.getHeight())

        // Both !! calls throw when no context is stored; recordGesture catches and logs that.
        val display = (BackendSessionStore.getContext()!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val rotation = display.rotation
        val orientation = BackendSessionStore.getContext()!!.resources.configuration.orientation
        // Maps display rotation to an orientation code per configuration, e.g. portrait at
        // ROTATION_90 gives 0 and landscape at ROTATION_0 gives 0; an undefined orientation or
        // unknown rotation gives -1.
        val uxCamRotation = when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> when (rotation) {
                Surface.ROTATION_0 -> 1
                Surface.ROTATION_90 -> 0
                Surface.ROTATION_180 -> 3
                Surface.ROTATION_270 -> 2
                else -> -1
            }
            Configuration.ORIENTATION_LANDSCAPE -> when (rotation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 3
                Surface.ROTATION_180 -> 2
                Surface.ROTATION_270 -> 1
                else -> -1
            }
            else -> -1
        }
        event.setOrientation(uxCamRotation)

        val gestureType = event.getGestureType()

        // 1. Buffer scroll events until the gesture that ends them is known
        if (gestureType == 12) {
            // Buffered gestures are not dispatched yet; they wait for a swipe, flushPending or
            // another gesture.
            pendingGestures.add(ConfigPair(event, gd))
            return
        }

        // 2. A swipe ends the buffered scroll: send the merged scroll, then the swipe
        if ((gestureType == 2 || gestureType == 3
            || gestureType == 4 || gestureType == 5)
            && pendingGestures.isNotEmpty()
        ) {
            // With scroll pieces A, B, C buffered and an upward fling, the merged scroll is a copy
            // of A typed 11 holding [A, B, C] under A's context, and the swipe is a copy of C
            // typed 2 under the fling's context.
            val first = pendingGestures[0]
            val merged = first.key.copy()
            val list: MutableList<GestureData> = ArrayList(pendingGestures.size)
            for (pending in pendingGestures) {
                list.add(pending.key)
            }
            merged.setScrollEvents(list)
            merged.completeScroll()
            merged.setGestureType(11)
            dispatchAction(merged, first.value)

            val last = pendingGestures[pendingGestures.size - 1]
            // The swipe reuses the last buffered scroll point rather than the fling event's own
            // object, so its coordinates are those of C.
            val lastCopy = last.key.copy()
            lastCopy.setGestureType(gestureType)
            dispatchAction(lastCopy, gd)

            pendingGestures.clear()
            return
        }

        // 3. All other gestures — normal dispatch (flush any leftover scroll sequence first)
        flushPending()
        Verbose.debugD({
            "normal gesture registered ${event.getGestureType()}"
        }, Verbose.LogTag.DEFAULT)
        dispatchAction(event, gd)
    }

    /**
     * Flushes accumulated scroll events as a single scroll gesture.
     */
    fun flushPending() {
        // With nothing buffered no gesture is sent; otherwise the merged scroll is a copy of the
        // first piece typed 11 and timed with its context, without the trailing swipe that
        // routeAction adds.
        if (pendingGestures.isEmpty()) return
        val first = pendingGestures[0]
        val merged = first.key.copy()
        merged.setGestureType(11)
        val list: MutableList<GestureData> = ArrayList(pendingGestures.size)
        for (p in pendingGestures) {
            list.add(p.key)
        }
        merged.setScrollEvents(list)
        merged.completeScroll()
        dispatchAction(merged, first.value)
        // Cleared after dispatch, so a throw inside dispatchAction leaves the pieces buffered.
        pendingGestures.clear()
    }

    // ── ScaleGestureDetector.SimpleOnScaleGestureListener ─────────────────────

    override fun onScale(detector: ScaleGestureDetector): Boolean = false

    // ── GestureDetector.OnGestureListener ─────────────────────────────────────

    override fun onDown(e: MotionEvent): Boolean {
        e?.let {
            // A new touch ends any scroll still buffered from the previous one.
            flushPending()
            val holder = ServiceContainer.getInstance().sessionClock().elapsedMicros()

            // Snapshot of the screen actions under the finger at touch-down time.
            currentTouch = TouchContext(
                holder,
                buildSnapshot(
                    Math.round(e.rawX), Math.round(e.rawY), 1
                )
            )
        }
        // Returning false means this listener never consumes events.
        return false
    }

    override fun onShowPress(e: MotionEvent) { /* no-op */ }

    override fun onSingleTapUp(e: MotionEvent): Boolean = false

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // When the buffer is empty the start point e1 is added first, so the merged scroll starts
        // where the finger went down.
        if (e1 != null && e2 != null) {
            if (pendingGestures.isEmpty()) {
                dispatchGesture(12, e1.rawX, e1.rawY)
            }
            dispatchGesture(12, e2.rawX, e2.rawY)
        }
        return false
    }

    override fun onLongPress(e: MotionEvent) {
        e?.let { dispatchGesture(6, it.rawX, it.rawY) }
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (e1 == null || e2 == null) return false
        val x1 = e1.rawX
        val y1 = e1.rawY
        val x2 = e2.rawX

        // The y difference is inverted so upward is positive, and the added offsets sum to 360
        // degrees, so the angle is the standard direction in [0, 360): right is 0, up 90, left
        // 180, down 270.
        val angle = ((atan2((y1 - e2.rawY).toDouble(), (x2 - x1).toDouble()) + Math.PI) * 180.0 / Math.PI + 180.0) % 360.0

        // Ranges are tested in order, so boundary values go to the first match: 45 and 135 are up
        // (1), 315 is right (4), 225 is down (2); everything else is left (3).
        val detectedDirection = when {
            angle in 45.0..135.0 -> 1
            angle in 0.0..45.0 || angle in 315.0..360.0 -> 4
            angle in 225.0..315.0 -> 2
            else -> 3
        }
        val gestureType: Int

        // Only a fling faster than 100 along its main axis is recorded: down gives 3, up 2, right
        // 5, left 4; e.g. dx 100, dy 100 upward gives 45 degrees, direction 1 and, with velocityY
        // -800, type 2.
        if (detectedDirection == 2 && abs(velocityY) > 100) {
            gestureType = 3
        } else if (detectedDirection == 1 && abs(velocityY) > 100) {
            gestureType = 2
        } else if (detectedDirection == 4 && abs(velocityX) > 100) {
            gestureType = 5
        } else if (detectedDirection == 3 && abs(velocityX) > 100) {
            gestureType = 4
        } else {
            return false
        }
        // The end point of the fling is recorded as the gesture position.
        dispatchGesture(gestureType, e2.rawX, e2.rawY)

        return false
    }

    // ── GestureDetector.OnDoubleTapListener ──────────────────────────────────

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        // Reported only after the double-tap timeout passes without a second tap, so a double tap
        // yields type 1 and not two type 0 gestures.
        e?.let { dispatchGesture(0, it.rawX, it.rawY) }
        return false
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        dispatchGesture(1, e.rawX, e.rawY)
        return false
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean = false


    // ── Internal helpers ──────────────────────────────────────────────────────

    /**
     * Processes the gesture unless gesture filtering applies and the gesture
     * lands on an occluded view that stops gesture tracking.
     */
    fun dispatchAction(event: GestureData, gd: TouchContext) {
        // When rate is negative and restrictGestures is set, every gesture except type 10 is
        // dropped; the occlusion check also skips type 10.
        if (ServiceContainer.getInstance().settings.rate >= 0f
            || !ServiceContainer.getInstance().settings.restrictGestures
            || event.getGestureType() == 10
        ) {
            if (event.getGestureType() != 10 && isOccludedGesture(event)) {
                return
            }
            processAction(event, gd)
        }
    }

    /**
     * Handles a screen action reported for the point ([x], [y]).
     *
     * 1. Coordinate match: find a recorded gesture at most 1s old that has no screen
     *    action yet and lies at the same point or inside the action's bounds, and
     *    link the action to it.
     * 2. Otherwise keep the action (last 16) for later matching in [resolveTargetView].
     *
     * In both cases the action is handed to the internal API.
     */
    fun handleTapOnScreen(d: GestureListener, x: Float, y: Float) {
        // A NaN coordinate skips coordinate matching and goes straight to the queue.
        if (!x.isNaN() && !y.isNaN()) {
            val currentTimeUs = ServiceContainer.getInstance().sessionClock().elapsedMicros()
            val tapX = Math.round(x)
            val tapY = Math.round(y)

            // --- Phase 1: Coordinate match against recent gestures ---
            val facts = ServiceContainer.getInstance().getFrameStore()
            val gestureFacts = facts.gestures()
            val linkedGestureIds = HashSet<Long>()
            // Gestures already linked through an earlier update fact are excluded, so one gesture
            // never receives two screen actions here.
            for (ea in facts.sessionFacts().gestureUpdateFacts) {
                if (ea.screenActionJson != null) {
                    linkedGestureIds.add(ea.gestureId)
                }
            }

            // Newest gestures are checked first; e.g. with now at 5,900,000 µs a gesture at
            // 5,200,000 µs is 700,000 µs old and eligible, one at 4,800,000 µs is skipped.
            for (ri in gestureFacts.indices.reversed()) {
                val hg = gestureFacts[ri]
                val ageUs = currentTimeUs - hg.rawSessionTimeUs
                if (ageUs > 1_000_000L) continue // Older than 1s — skip
                if (ageUs < 0L) continue // Future gesture — skip

                if (hg.snapshot.screenActionJson != null || linkedGestureIds.contains(hg.gestureId)) continue

                // An exact match on the rounded point is tried before the bounds test for the same
                // gesture.
                if (hg.snapshot.rawX == tapX && hg.snapshot.rawY == tapY) {
                    val edit = GestureScreenActionUpdated(
                        hg.gestureId,
                        null, d.getJson().toString()
                    )
                    facts.addFact(edit)
                    val caSdkGuard = ServiceContainer.getInstance()
                    // The facade is created lazily and stored on the container so later calls
                    // reuse it; the cast throws if a different implementation is stored.
                    val api = (caSdkGuard.internalApiFacade ?: InternalApiFacadeFactory.create().also { caSdkGuard.internalApiFacade = it })
                            as DefaultInternalApiFacade
                    api.onScreenAction(d)
                    return
                }

                // Bounds are tested per gesture, so the newest eligible gesture inside the bounds
                // wins even if an older one matched the exact point.
                val rect = d.getBounds()
                if (rect != null && rect.contains(hg.snapshot.rawX, hg.snapshot.rawY)) {
                    val edit = GestureScreenActionUpdated(
                        hg.gestureId,
                        null, d.getJson().toString()
                    )
                    facts.addFact(edit)
                    val caSdkGuard = ServiceContainer.getInstance()
                    val api = (caSdkGuard.internalApiFacade ?: InternalApiFacadeFactory.create().also { caSdkGuard.internalApiFacade = it })
                            as DefaultInternalApiFacade
                    api.onScreenAction(d)
                    return
                }
            }
        }

        // --- Phase 2: No coordinate match — queue for later matching ---
        recentLock.lock()
        try {
            recentActions.addLast(d)
            // Keeps the newest 16 actions; adding a 17th drops the oldest.
            while (recentActions.size > 16) {
                recentActions.removeFirst()
            }
        } finally {
            recentLock.unlock()
        }

        val ca = ServiceContainer.getInstance()
        val api = (ca.internalApiFacade ?: InternalApiFacadeFactory.create().also { ca.internalApiFacade = it })
                as DefaultInternalApiFacade
        api.onScreenAction(d)
    }

    /**
     * Resolves the screen action for the gesture and passes it to [callback]
     * (null if none is found).
     */
    fun resolveTargetView(
        uxViews: ArrayList<UXCamView>,
        event: GestureData,
        gd: TouchContext,
        callback: ResultCallback
    ) {
        // Flutter: match against recently reported screen actions.
        if (SdkEnvironment.platform == "flutter") {
            // Picks the first queued action, oldest first, whose bounds contain the gesture point;
            // if none does, the oldest is taken anyway; the chosen action is removed so it matches
            // only one gesture, and an empty queue gives null.
            var matched: GestureListener? = null
            recentLock.lock()
            try {
                if (!recentActions.isEmpty()) {
                    val iterator = recentActions.iterator()
                    var containsCoords = false
                    while (iterator.hasNext()) {
                        val nextAction = iterator.next()
                        val bounds = nextAction.getBounds()
                        if (bounds != null && bounds.contains(event.getX(), event.getY())) {
                            matched = nextAction
                            containsCoords = true
                            break
                        }
                    }
                    if (containsCoords && matched != null) {
                        recentActions.remove(matched)
                    } else {
                        matched = recentActions.pollFirst()
                    }
                }
            } finally {
                recentLock.unlock()
            }
            callback.onResult(matched)
            return
        }

        // Look the action up in the snapshot taken at touch time
        val verdict0 = gd.screenActionSnapshot.findActionAt(event.getTargetX(), event.getTargetY())
        if (verdict0 != null) {
            callback.onResult(verdict0)
            return
        }

        val currentScreen = ServiceContainer.getInstance().getFrameStore().currentScreenName()?.takeIf { it.isNotEmpty() }
        val screenName = currentScreen ?: "unknown"

        val context = BackendSessionStore.currentContext()
        // Without an activity or any snapshot views there is nothing to resolve against, so the
        // callback gets null.
        if (context !is Activity || uxViews.isEmpty()) {
            callback.onResult(null)
            return
        }
        val screen = ServiceContainer.getInstance().getSessionStore().activity
        if (screen == null) {
            callback.onResult(null)
            return
        }

        val fullViews = viewScanner.collectViews(
            context, screen, ServiceContainer.getInstance().settings.captureMode
        )

        // First responsive view, else the first view
        var primary: UXCamView? = uxViews.firstOrNull { v -> v.isResponsive() }
        if (primary == null) {
            primary = uxViews.firstOrNull()
        }

        if (primary == null) {
            callback.onResult(null)
            return
        }

        val rnCheck = primary.getView().get()
        // True when the first child is the React Native trace update overlay; then the second view
        // is used if there is one, otherwise the overlay root is kept.
        val isRnRoot =
            rnCheck is ViewGroup && rnCheck.childCount > 0
                        && rnCheck.getChildAt(0).javaClass.name.contains("com.facebook.react.views.traceupdateoverlay.TraceUpdateOverlay")

        // Skip a React Native trace update overlay and take the next view
        val resolvedPrimary = if (isRnRoot && uxViews.size > 1) uxViews[1] else primary
        val layoutTracker = ScreenshotModule.getInstance().layoutTracker()
        // The layout tracker gets the full view list before the dispatch reads its layout state.
        layoutTracker.setViews(
            fullViews
        )

        val occlusionViews =
            buildOccludeViews(fullViews, event)
        if (resolvedPrimary.getView() != null) {
            val targetView = resolvedPrimary.getView().get()
            // For a text field the text occlusion result is appended, so its content is hidden in
            // the recorded action; any failure there is ignored and the action is still
            // dispatched.
            if (targetView is EditText) {
                try {
                    val activitySignature = ScreenshotModule.getInstance().occlusionStore().getDecision(
                        ScreenName(screenName)
                    )
                    val occlusions
                            = ScreenshotModule.getInstance().textOcclusion().occlude(targetView,
                        null, occlusionViews, false, activitySignature
                    )
                            occlusionViews.addAll(occlusions.getOcclusions())
                } catch (_: Exception) {
                }
            }
        }

        // The dispatch gets the touch time in seconds, not the time the gesture ended; its result
        // is forwarded unchanged to the callback.
        actionDispatcher.dispatch(gd.rawSessionTimeUs / 1_000_000f,
            resolvedPrimary,
            occlusionViews,
            event,
            fullViews,
            layoutTracker.layoutState()) { result ->
            callback.onResult(result)
        }
    }

    /**
     * Records the gesture directly when the screen is occluded, otherwise
     * resolves its screen action first.
     */
    fun processAction(event: GestureData, gd: TouchContext) {
        // Occlusion is judged from the frame record at the touch time; without a record the lookup
        // gets null.
        val facts = ServiceContainer.getInstance().getFrameStore()
        val rawTime = gd.rawSessionTimeUs
        val record = facts.findRecordAt(rawTime)
        val occlusion = OcclusionLookup.findOcclusion(if (record != null) record.screenName else null)
        val fallbackEngine = isFallbackEngine(ScreenshotModule.getInstance().aiTextEngine)
        // The without-gesture flag is dropped when the fallback text engine is active.
        val withoutGesture = occlusion != null && occlusion.isWithoutGesture && !fallbackEngine
        val uxViews = ArrayList<UXCamView>(gd.screenActionSnapshot.getViews())
        // A screen with an occlusion skips view resolution, except for AI text occlusion while the
        // fallback engine is active, which still resolves the target.
        if (occlusion != null && (occlusion !is UXCamAITextOcclusion || !fallbackEngine)) {
            // In this path no screen action or responsive update is applied before logging.
            sendEvent(facts, event, withoutGesture, rawTime)
            trackSwipe(event)
            return
        }
        resolveTargetView(uxViews, event, gd) { action ->
            finishAction(event, facts, withoutGesture, rawTime, action)
        }
    }

    /**
     * Finalizes a gesture: updates responsive state, records it and tracks it
     * for rage tap detection.
     */
    fun finishAction(event: GestureData,
        snapshot: FactStore,
        occlusionExists: Boolean,
        currentTimeUs: Long,
        targetView: GestureListener?) {
        // Must run before sendEvent so the logged gesture already carries the screen action and
        // responsive flag.
        updateResponsive(targetView, event)

        if (event.getScreenAction() != null) {
            val api = ServiceContainer.getInstance().screenActionModule.getTransitionTracker()
            // Only gestures with a resolved screen action reach the transition tracker; the !!
            // throws if the module has none.
            api!!.record(event)
        }

        sendEvent(
            snapshot,
            event,
            occlusionExists,
            currentTimeUs
        )
        // Track gesture for rage tap detection
        trackSwipe(event)
    }

    /**
     * The first call for a GestureData logs it and caches the result; any later call for the same
     * object adds an update fact with the current responsive flag and screen action JSON instead.
     */
    fun sendEvent(
        snapshot: FactStore,
        event: GestureData,
        occlusionExists: Boolean,
        currentTimeUs: Long
    ) {
        resultLock.lock()
        val result = try {
            // First time: log the gesture; later: record an update for it
            resultCache[event] ?: run {
                resultCache[event] = GestureFacts.logGesture(
                    snapshot,
                    event,
                    occlusionExists,
                    currentTimeUs
                )
                return
            }
        } finally {
            resultLock.unlock()
        }
        val edit = GestureScreenActionUpdated(
            result.gestureId,
            event.isResponsive(),
            event.getScreenAction()?.let { it.getJson().toString() }
        )
        snapshot.addFact(edit)
    }

    /**
     * True if the gesture lands on a visible occluded view that stops gesture tracking.
     */
    fun isOccludedGesture(event: GestureData): Boolean {
        val x = event.getX()
        val y = event.getY()
        try {
            // A context that is not an Activity throws ClassCastException here, which the catch
            // below logs before returning false.
            val activity = BackendSessionStore.currentContext() as Activity? ?: return false
            val screen = ServiceContainer.getInstance().getSessionStore().activity ?: return false
            val sdkViews = viewScanner.collectViews(
                activity,
                screen, ServiceContainer.getInstance().settings.captureMode
            )
            // No views means no occlusions to check, so the gesture is kept.
            if (sdkViews.isNullOrEmpty()) return false
            val occlusionViews =
                buildOccludeViews(sdkViews, event)
            for (occ in occlusionViews) {
                if (!occ.stopTrackingGestures) continue
                val v = occ.view.get()
                if (v != null && v.isShown) {
                    val loc = IntArray(2)
                    v.getLocationOnScreen(loc)
                    val vx = loc[0]
                    val vy = loc[1]
                    // Bounds are inclusive on every edge and use the view's on-screen position,
                    // matching the raw screen coordinates of the gesture.
                    if (x >= vx && x <= vx + v.width && y >= vy && y <= vy + v.height) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            Verbose.debugW({"Error checking gesture occlusion: ${e.message}"}, Verbose.LogTag.EVENT)
        }
        return false
    }

    /**
     * Tracks consecutive taps for rage tap detection (gesture type 0/1).
     */
    fun trackSwipe(gestureData: GestureData) {
        // Only taps (0) and double taps (1) are tracked; any other gesture leaves the sequence as
        // it is.
        val swipeState = swipeState ?: return
        if (gestureData.getGestureType() != 0 && gestureData.getGestureType() != 1) return

        if (swipeState.taps.isEmpty()) {
            swipeState.addTap(gestureData)
        } else {

            // The new tap is compared only with the last tap in the sequence, not the first.
            val current1stTap = swipeState.taps[swipeState.taps.size - 1]

            // Start a new sequence unless the previous tap is a tap close enough in space and time
            val xDiff = gestureData.getTargetX() - current1stTap.getTargetX()
            val yDiff = gestureData.getTargetY() - current1stTap.getTargetY()
            // e.g. a previous tap at (100, 100) and a new one at (103, 104) are 5 apart, which
            // continues the sequence if 5 is within distanceThreshold and the time gap within
            // timeThreshold.
            val distance = sqrt((xDiff * xDiff + yDiff * yDiff).toDouble()).toFloat()
            val timeDiff = gestureData.getTime() - current1stTap.getTime()

            if ((current1stTap.getGestureType() == 0 || current1stTap.getGestureType() == 1) && distance <= swipeState.distanceThreshold && timeDiff <= swipeState.timeThreshold) {
                swipeState.addTap(gestureData)
            } else {
                // A tap too far away or too late flushes the collected taps and starts a new
                // sequence with itself.
                swipeState.flushRageTaps()
                swipeState.addTap(gestureData)
            }
        }
    }
}
