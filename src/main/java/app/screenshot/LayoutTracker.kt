package app.screenshot

import roots.RootData

/**
 * The window roots of the screen as last collected for a gesture, which the gesture's screen
 * action lookup reads back (GestureTracker).
 */
class LayoutTracker {
    @Volatile
    private var views: List<RootData?> = emptyList()

    fun setViews(views: List<RootData?>) {
        this.views = views
    }

    fun layoutState(): List<RootData?> = views
}
