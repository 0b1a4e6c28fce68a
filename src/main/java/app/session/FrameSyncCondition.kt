package app.session

/**
 * Frame ready condition
 */
internal class FrameSyncCondition(@JvmField val ready: () -> Boolean) : Readiness {
        /**
         * Calls ready on every read, so the value is never cached.
         */
        override fun isReady(): Boolean = ready()

        override fun describe(): String = "frame_sync_not_ready"
    }
