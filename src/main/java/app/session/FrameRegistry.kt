package app.session

import java.util.concurrent.ConcurrentHashMap

/** The local ids of sessions whose upload work is running; an id is added once per run. */
object FrameRegistry {
    @JvmField
    val inFlightSessions: MutableSet<String> = ConcurrentHashMap.newKeySet()
}
