package app.session

import snapshot.ScreenActionSnapshot

// Session time and screen-action state recorded for a touch.
data class TouchContext(
    val rawSessionTimeUs: Long,
    val screenActionSnapshot: ScreenActionSnapshot
)
