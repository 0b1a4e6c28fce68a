package com.uxcam

import app.session.ActivityWatcher
import app.session.EncodeState
import app.session.SessionCoordinator
import app.session.SessionPropertyStore
import app.session.TimeSource

/**
 * The SDK core the container builds as its session coordinator. The cross-platform plugin type
 * (d) and version (e) it holds are reported in the session data's sdk block.
 */
internal class i2_2(
    val store: SessionPropertyStore,
    val coordinator: SessionCoordinator,
    val clock: TimeSource,
    val watcher: ActivityWatcher,
    val settings: EncodeState,
) {
    companion object {
        @JvmField var d: String? = null
        @JvmField var e: String? = null
    }
}
