package app.session

import android.os.Handler
import android.os.Looper
import android.view.View

import occlusion2.DefaultRule
import occlusion2.EffectType
import occlusion2.Rule
import occlusion2.RuleSource
import occlusion2.ScreenName
import occlusion2.ScreenRule

import java.util.HashSet
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Translates [occlusion2] engine rule state into [OcclusionStateChanged] events.
 */
internal object OcclusionReporter {

    /**
     * Lazy, so the Handler is created on the first off-main post. It always targets the main
     * looper, whatever thread creates it.
     */
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Guards viewTags, so the check and insert in reportManualView happen as one step.
     */
    val lock = Any()

    /**
     * Element-level occlusion state for views that have been manually occluded.
     * WeakHashMap auto-cleans when View is GC'd.
     */
    val viewTags = WeakHashMap<View, ManualViewState>()

    internal val reportedViews = HashSet<View>()

    /** Tags whose occlusion stays reported when their last tracked view goes. */
    val pinnedTags: MutableSet<String> = HashSet()

    /**
     * Generation stamp captured when a report is posted to the main thread; a post whose
     * stamp no longer matches is dropped inside [runOnMain].
     */
    internal val generation = AtomicLong(0)

    // region Reporting

    /**
     * Report an occlusion state event immediately (no batching).
     *
     * [screens] are semantic display names (`*` for default-rule entries).
     */
    private fun report(
        status: OcclusionAction,
        source: String,
        type: String,
        scope: String,
        screens: String,
        excluded: List<String>,
    ) {
        // Failures are swallowed.
        runCatching {
            // Everything, including the container lookup, runs inside runCatching, so a failure
            // drops the fact silently.
            val runtime = ServiceContainer.getInstance()
            val findings = runtime.getFrameStore()
            val screenDisplay = resolveName(screens, findings)

            val timestamp = runtime.sessionClock().elapsedMicros()
            findings.addFact(
                OcclusionStateChanged(
                    rawSessionTimeUs = timestamp,
                    action = status,
                    source = source,
                    type = type,
                    target = scope,
                    screenName = screenDisplay,
                    exclusions = excluded,
                ),
            )
        }
    }

    /** Report rules that were applied. */
    fun reportApplied(rules: List<Rule>) {
        // One fact per rule; an empty list reports nothing.
        for (r in rules) {
            // Text-field rules report scope "autoTextFields". Default-rule exclusions drop blanks,
            // dedupe and sort, e.g. ["b","a","","a"] becomes ["a","b"].
            report(
                OcclusionAction.COVERED,
                sourceName(r.source),
                typeName(r.kind.type),
                if (r.kind.type == EffectType.OCCLUDE_ALL_TEXT_FIELDS) "autoTextFields" else "screen",
                screens = when (r) {
                    is ScreenRule -> r.screen.raw
                    is DefaultRule -> "*"
                },
                excluded = when (r) {
                    is ScreenRule -> emptyList()
                    is DefaultRule -> r.excluded.map { it.raw }.filterNot { it.isBlank() }.distinct().sorted()
                },
            )
        }
    }

    // endregion

    // region Element-level (on-demand)

    /** Report an element-level view occlusion result. */
    @JvmStatic
    fun onOccludedViewMarked(view: View) {
        val reporter = ViewRemovalReporter(OcclusionAction.COVERED, view, null)
        // Delivered on the main thread: immediately when already there, otherwise posted.
        runOnMain(reporter)
    }

    /**
     * Report a manually occluded [view] as applied, once per view while it stays tracked.
     */
    fun reportManualView(
        view: View,
        screenName: String?,
    ) {
        runCatching {
            val runtime = ServiceContainer.getInstance()
            val findings = runtime.getFrameStore()
            val screenDisplay = resolveName(screenName, findings)
            // Only the first call for a view adds an entry and reports. Later calls report nothing
            // until the view is collected and its weak entry disappears.
            val added =
                synchronized(lock) {
                    if (viewTags.containsKey(view)) {
                        false
                    } else {
                        viewTags[view] = ManualViewState(screenDisplay ?: "*")
                        true
                    }
                }
            // The fact is added outside the lock, after the entry has been recorded.
            if (added) {
                findings.addFact(
                    OcclusionStateChanged(
                        rawSessionTimeUs = runtime.sessionClock().elapsedMicros(),
                        action = OcclusionAction.COVERED,
                        source = "manual",
                        type = "view",
                        target = "view",
                        screenName = screenDisplay,
                        exclusions = emptyList(),
                    ),
                )
            }
        }
    }

    /** Report an occlusion removal for [type] from [source]; a missing screen reports `*`. */
    @JvmStatic
    fun onOccludedViewRemoved(
        type: EffectType,
        source: RuleSource,
        screenName: ScreenName?,
    ) {
        // Removals always report an empty exclusion list.
        report(
            status = OcclusionAction.UNCOVERED,
            source = sourceName(source),
            type = typeName(type),
            scope = if (type == EffectType.OCCLUDE_ALL_TEXT_FIELDS) "autoTextFields" else "screen",
            screens = screenName?.raw ?: "*",
            excluded = emptyList(),
        )
    }

    /**
     * Resolve a semantic screen [name] for dashboard reporting: non-blank [name] wins,
     * else [FactStore.currentScreenName]; returns `null` when neither is known. Pure (no Android).
     */
    fun resolveName(
        name: String?,
        findings: FactStore,
    ): String? {
        // A blank name counts as missing, e.g. "  " falls back to latestScreen.
        val resolved = name?.takeIf { it.isNotBlank() }
        return resolved ?: findings.currentScreenName()
    }

    // endregion

    // region Helpers

    private fun typeName(type: EffectType): String =
        when (type) {
            // The when is exhaustive, so a new EffectType value will not compile until it is
            // mapped here.
            EffectType.BLUR -> "blur"
            EffectType.OVERLAY -> "overlay"
            EffectType.OCCLUDE_ALL_TEXT_FIELDS -> "textFields"
            EffectType.AI_TEXT -> "aiText"
        }

    private fun sourceName(source: RuleSource): String =
        when (source) {
            // API-sourced rules are reported under the name "dashboard".
            RuleSource.API -> "dashboard"
            RuleSource.MANUAL -> "manual"
            RuleSource.CONFIG -> "config"
        }

    /** Run now on the main thread, else post gated on the current generation. */
    private fun runOnMain(reporter: ViewRemovalReporter) {
        // On the main thread the reporter runs synchronously and no generation check applies.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            reporter()
            return
        }
        // The generation is captured at post time. If it changes before the post runs, the report
        // is dropped.
        val expected = generation.get()
        mainHandler.post {
            if (expected == generation.get()) {
                reporter()
            }
        }
    }

    // endregion
}
