/*
 * Tracks the visible screen as immutable ScreenContext2 snapshots held in atomic references.
 * recordScreenChangeStart publishes a transitioning context that has no stable time and records
 * transitionStartNs. completeScreenTransition resets that to -1, gathers overlay views from the
 * activity, and publishes a stable context to both currentScreen and stableScreen.
 * currentOrDefaultScreen lazily installs an "unknown" fallback when nothing is set, while
 * startUnknownScreen installs one unconditionally. close clears currentScreen but keeps
 * stableScreen.
 */
package app.session

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import androidx.fragment.app.Fragment
import com.uxcam.screenaction.log.Verbose
import roots.RootData
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class ScreenTransitionTracker(
    screenTagManager: ScreenResolver,
    private val sessionRepository: SessionPropertyStore,
    private val viewFilter: ((Activity) -> List<RootData>?)? = null,
    private val factLogProvider: () -> FactStore? = { ServiceContainer.instance?.getFrameStore() },
) : Closeable {

    // Single source of truth for current screen: all fields owned by ScreenContext.
    val currentScreen = AtomicReference<ScreenContext2?>(null)
    // Elapsed-realtime nanoseconds at which the pending transition began, or -1 when no transition
    // is in progress.
    val transitionStartNs = AtomicLong(-1L)

    // Last screen that completed a transition (or the first fallback screen).
    val stableScreen = AtomicReference<ScreenContext2?>(null)

    /**
     * Mark screen transition start.
     * Atomically sets a new ScreenContext2 for [toScreen] with no valid-from time yet.
     */
    fun recordScreenChangeStart(fromScreen: String, toScreen: String, contextId: Long) {
        // Elapsed realtime is monotonic and keeps counting through deep sleep, so it is unaffected
        // by wall-clock changes.
        val startNs = SystemClock.elapsedRealtimeNanos()
        // Falls back to version 0 when there is no LifecycleManager instance.
        val currentVersion = LifecycleManager.instance?.epoch?.get() ?: 0L

        // Create initial transitioning context
        val transitioningContext = ScreenContext2(
            primaryScreen = ScreenInfo2(
                name = toScreen,
                identityHash = 0,
                isUserTagged = false,
                isFragment = false,
                isMultiView = false,
                isCompose = false,
                submissionMode = SubmissionMode.AUTO,
                addedAtMs = System.currentTimeMillis(),
                validAtTap = false
            ),
            overlayScreens = emptyList(),
            validFromNs = startNs,
            stableFromNs = null,
            validToNs = null,
            sessionEpoch = currentVersion,
            contextId = contextId,
        )

        // Atomic update: set new transitioning context
        currentScreen.set(transitioningContext)
        // Written after currentScreen, so a concurrent reader can briefly see the new context
        // paired with the previous start time.
        transitionStartNs.set(startNs)

        val tag = Verbose.LogTag.DEFAULT
        // Logs only when both verbose and debug output are on; any exception while logging is
        // printed and swallowed so tracking continues.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[VIDEO_SCREEN_CHANGE] Screen transition starting: $fromScreen → $toScreen, contextId=$contextId, timestampNs=$startNs, state=TRANSITIONING",
                    Verbose.LogLevel.DEBUG,
                    tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Complete screen transition: create new ScreenContext2 with the visible boundaries and version.
     */
    fun completeScreenTransition(screen: ScreenInfo, activity: Activity, contextId: Long) {
        // This single reading becomes both validFromNs and stableFromNs of the completed context.
        val transitionEndNs = SystemClock.elapsedRealtimeNanos()
        // Cleared before any other work, so no transition is reported as pending from here on.
        transitionStartNs.set(-1L)

        val activeName = screen.name

        val screenInfo2 = ScreenInfo2(
            name = activeName,
            identityHash = System.identityHashCode(activity),
            isUserTagged = screen.isUserTagged,
            isFragment = screen.isFragment,
            isMultiView = false,
            isCompose = false,
            submissionMode = when {
                // A user tag wins over the fragment flag, so a tagged fragment is submitted as
                // MANUAL.
                screen.isUserTagged -> SubmissionMode.MANUAL
                screen.isFragment -> SubmissionMode.AUTO_FRAGMENT
                else -> SubmissionMode.AUTO
            },
            addedAtMs = System.currentTimeMillis(),
            validAtTap = true
        )

        // Any failure while collecting overlay views yields an empty overlay list rather than
        // aborting the transition.
        val boundaries = try {
            // Use the injected filter when it yields views, otherwise scan the activity's windows.
            val views = viewFilter?.invoke(activity) ?: run {
                val viewScanner = ServiceContainer.getInstance().viewScanner()
                // With no injected result and no activity in the session repository, the scan is
                // skipped and there are no overlays.
                val root = sessionRepository.activity ?: return@run null
                // The width falls back to 1080 pixels if reading the display metrics throws.
                viewScanner.getViews(
                    activity,
                    root,
                    try { activity.resources.displayMetrics.widthPixels } catch (_: Throwable) { 1080 }
                )
            }
            // Keeps views whose layout type is 1000 or higher and drops any whose name cannot be
            // resolved; types 2 and 1003 leave only the 1003 view.
            views
                ?.filter { it.layoutParams.type >= 1000 || it.layoutParams.type == 1002 }
                ?.mapNotNull { view ->
                    view.resolveViewName()?.let { name ->
                        val type = view.layoutParams.type
                        ScreenInfo2(
                            name = name,
                            identityHash = System.identityHashCode(activity),
                            isUserTagged = false,
                            isFragment = try {
                                // A Fragment stored under the content id tag marks the overlay as
                                // a fragment.
                                view.view.getTag(android.R.id.content) is Fragment
                            } catch (_: Throwable) {
                                false
                            },
                            isMultiView = type in 1000..1003,
                            isCompose = try {
                                // Compose is detected only from the view's class name containing
                                // "compose", ignoring case.
                                view.view.javaClass.name.let { it.contains("compose", ignoreCase = true) || it.contains("ComposeView") }
                            } catch (_: Throwable) {
                                false
                            },
                            submissionMode = SubmissionMode.AUTO,
                            addedAtMs = System.currentTimeMillis(),
                            validAtTap = true
                        )
                    }
                } ?: emptyList()
        } catch (_: Throwable) {
            emptyList<ScreenInfo2>()
        }

        // The epoch is read again here, so it can differ from the one stamped when the transition
        // started.
        val version = LifecycleManager.instance?.epoch?.get() ?: 0L

        // Create final completed context with new version
        val completedContext = ScreenContext2(
            primaryScreen = screenInfo2,
            overlayScreens = boundaries,
            validFromNs = transitionEndNs,
            stableFromNs = transitionEndNs,
            validToNs = null,
            sessionEpoch = version,
            contextId = contextId,
        )

        // Atomic update: set new completed context
        currentScreen.set(completedContext)
        // stableScreen changes only here and in the unknown-screen paths, so during a transition
        // it still holds the last completed screen.
        stableScreen.set(completedContext)

        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[VIDEO_SCREEN_CHANGE] Screen transition completed: screen=${screen.name}, " +
                    "contextId=$contextId, timestampNs=$transitionEndNs, validFromNs=$transitionEndNs, " +
                    "stableFromNs=$transitionEndNs, state=STABLE",
                    Verbose.LogLevel.DEBUG,
                    tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Get current screen snapshot, ensuring it's never null (lazy init with unknown).
     */
    fun currentOrDefaultScreen(): ScreenContext2 {
        // Fast path when a context is already published.
        currentScreen.get()?.let { return it }

        val existing = currentScreen.get()
        if (existing != null) return existing

        val nowNs = SystemClock.elapsedRealtimeNanos()
        val nowVersion = LifecycleManager.instance?.epoch?.get() ?: 0L
        // Uses the fact store's current context id, or 0 when no store is available.
        val globalVersion = factLogProvider()?.currentContextId() ?: 0L

        val fallback = ScreenContext2(
            primaryScreen = ScreenInfo2(
                name = "unknown",
                identityHash = 0,
                isUserTagged = false,
                isFragment = false,
                isMultiView = false,
                isCompose = false,
                submissionMode = SubmissionMode.AUTO,
                addedAtMs = System.currentTimeMillis(),
                validAtTap = true
            ),
            overlayScreens = emptyList(),
            validFromNs = nowNs,
            stableFromNs = nowNs,
            validToNs = null,
            sessionEpoch = nowVersion,
            contextId = globalVersion,
        )
        // Publishes the fallback only if the reference is still null; if another thread won, its
        // context is returned instead. If that value has already been cleared, the unpublished
        // fallback is returned.
        if (!currentScreen.compareAndSet(null, fallback)) {
            currentScreen.get()?.let { return it }
        }
        // Seeds stableScreen only when it is empty, so an earlier stable screen is kept.
        stableScreen.compareAndSet(null, fallback)
        return fallback
    }

    // Unlike the lazy fallback, this overwrites both references and uses the caller's epoch
    // instead of the lifecycle manager's.
    fun startUnknownScreen(version: Long) {
        val nowNs = SystemClock.elapsedRealtimeNanos()
        val globalVersion = factLogProvider()?.currentContextId() ?: 0L

        val ctx = ScreenContext2(
            primaryScreen = ScreenInfo2(
                name = "unknown",
                identityHash = 0,
                isUserTagged = false,
                isFragment = false,
                isMultiView = false,
                isCompose = false,
                submissionMode = SubmissionMode.AUTO,
                addedAtMs = System.currentTimeMillis(),
                validAtTap = true
            ),
            overlayScreens = emptyList(),
            validFromNs = nowNs,
            stableFromNs = nowNs,
            validToNs = null,
            sessionEpoch = version,
            contextId = globalVersion,
        )
        currentScreen.set(ctx)
        stableScreen.set(ctx)
        // Drops any pending transition start.
        transitionStartNs.set(-1L)
    }

    // stableScreen is left as is, so the last stable screen outlives closing.
    override fun close() {
        currentScreen.set(null)
        transitionStartNs.set(-1L)
    }

    companion object {
        /**
         * Picks a name in priority order: a Fragment tag's own tag or class name, then a non-blank
         * content description, then the accessibility pane title, then the simple class name.
         */
        private fun RootData.resolveViewName(): String? {
            val view = this.view

            try {
                val tag = view.getTag(android.R.id.content)
                if (tag is Fragment) {
                    return tag.tag ?: tag.javaClass.simpleName
                }
            } catch (_: Throwable) {}

            view.contentDescription?.let {
                if (!it.isNullOrBlank()) return it.toString()
            }

            // accessibilityPaneTitle exists only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                view.accessibilityPaneTitle?.let {
                    if (!it.isNullOrBlank()) return it.toString()
                }
            }

            val className = view.javaClass.simpleName
            // A FrameLayout yields "FrameLayout"; a bare View yields null, and the caller's
            // mapNotNull drops it.
            return if (className.isNotBlank() && className != "View") className else null
        }
    }
}
