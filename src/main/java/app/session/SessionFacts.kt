/*
 * Groups the fact lists gathered for one session and finds which screen was current at a given
 * session time.
 */
package app.session

/**
 * Facts collected from a session.
 */
internal class SessionFacts(
    val screenFacts: List<ScreenTransition>,
    val eventFacts: List<EventLogged>,
    val internalEventFacts: List<InternalEventLogged>,
    val anrFacts: List<AnrRecorded>,
    val caughtExceptionFacts: List<CaughtExceptionRecorded>,
    val occlusionChangeFacts: List<OcclusionStateChanged>,
    val gestureFacts: List<GestureRecorded>,
    val gestureUpdateFacts: List<GestureScreenActionUpdated>,
    val gestureNameFacts: List<GestureScreenActionNamed>,
    val rageFlagFacts: List<RageTapFact>
) {
    /**
     * Find the screen fact at or before the given timestamp using binary search.
     */
    fun findFactAt(timeUs: Long): ScreenTransition? {
        // With no screen facts, no screen can be current.
        if (screenFacts.isEmpty()) return null
        var lo = 0
        var hi = screenFacts.size - 1
        var result = -1
        // Assumes screenFacts is sorted by rawSessionTimeUs ascending. For example, with times [0,
        // 500, 900] and timeUs 700, mid=1 matches (500≤700), so lo=2. Then mid=2 fails (900>700),
        // so hi=1 and the loop ends on index 1.
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            // Moving right on a match keeps the last fact not after timeUs, so among equal
            // timestamps the latest entry wins.
            if (screenFacts[mid].rawSessionTimeUs <= timeUs) {
                result = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        // result stays -1 only when every fact is later than timeUs, so times before the first
        // screen give null.
        return if (result >= 0) screenFacts[result] else null
    }
}
