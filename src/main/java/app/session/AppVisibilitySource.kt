package app.session

import kotlinx.coroutines.flow.StateFlow

/** Where the app's foreground/background visibility comes from (ProcessVisibilityTracker). */
internal interface AppVisibilitySource {
    val visibilityState: StateFlow<AppVisibility>

    fun setListener(newListener: SessionLifecycleCoordinator)
}
