package app.session

import android.view.View

/**
 * Callback that applies one add or remove of a manually occluded view to OcclusionReporter's
 * tracked views.
 */
internal class ViewRemovalReporter(
    private val eventType: OcclusionAction,        // Whether the view was added or removed
    private val view: View,                     // The view that was added/removed
    private val viewTag: String?                // Tag the view is tracked under
) : () -> Unit {

    override fun invoke() {
        when (eventType) {
            OcclusionAction.COVERED -> OcclusionReporter.reportManualView(view, viewTag)
            // Any failure in the removal path, including ServiceContainer.getInstance(), is swallowed, and
            // nothing is reported.
            OcclusionAction.UNCOVERED -> runCatching {
                val runtime = ServiceContainer.getInstance()
                val eventSink = runtime.getFrameStore()
                // The removal and the check that the tag is still in use share one lock, so no
                // other change to trackedViews can fall between them.
                val removedTag = synchronized(OcclusionReporter.lock) {
                    val trackedViews = OcclusionReporter.viewTags
                    // A view that is not tracked ends the callback without an event.
                    val tracked = trackedViews.remove(view) ?: return@runCatching
                    val tag = tracked.screenName
                    // Report only when the tag is not pinned and no other tracked view still uses it
                    if (tag !in OcclusionReporter.pinnedTags && trackedViews.values.none { it.screenName == tag }) {
                        tracked.screenName
                    } else {
                        null
                    }
                }
                // The event is built and submitted outside the lock.
                if (removedTag != null) {
                    eventSink.addFact(
                        OcclusionStateChanged(
                            runtime.sessionClock().elapsedMicros(),
                            OcclusionAction.UNCOVERED,
                            "manual",
                            "view",
                            "view",
                            removedTag,
                            emptyList()
                        )
                    )
                }
            }
            else -> { /* Ignore other types */
            }
        }
    }
}
