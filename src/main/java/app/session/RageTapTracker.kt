/*
 * Collects taps and a weighted tap count, then on flush decides whether they form a rage tap. When
 * the count has reached tapThreshold and touchTarget is set, it adds a RageTapFact for every tap
 * that has a cached result and flags the taps without one. It then records one "rageTap" internal
 * event with the first tap's screen time and activity name. Reads of the target's resultCache
 * happen under its resultLock. Each flush clears the taps and the count, whatever the outcome.
 * timeThreshold and distanceThreshold are not read here.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import gesture.GestureData

internal class RageTapTracker(private val tapThreshold: Int, val timeThreshold: Float, val distanceThreshold: Int) {
    var touchTarget: GestureTracker? = null
    /**
     * Replaced by a new empty list on every flush; callers can read it but cannot reassign it.
     */
    var taps = ArrayList<GestureData>()
        private set
    /**
     * Weighted sum of the added taps, compared against tapThreshold in flushRageTaps.
     */
    private var rageCount = 0

    fun addTap(tap: GestureData) {
        taps.add(tap)
        // Type 0 adds 1 and type 1 adds 2, so three type-0 taps and one type-1 tap give 5; other
        // types add nothing.
        if (tap.gestureType == 0) {
            rageCount++
        } else if (tap.gestureType == 1) {
            rageCount += 2
        }
    }

    fun flushRageTaps(
    ) {
        // Below the threshold, or with no touchTarget, nothing is emitted, but the reset at the
        // end still runs.
        if (rageCount >= tapThreshold) {
            val target = touchTarget
            if (target != null) {
                val tapList = taps
                if (tapList != null && tapList.isNotEmpty()) {
                    for (tap in tapList) {
                        var hasAlreadySaved = false
                        val store = target
                        // The lock covers the cache lookup and the fact insertion, and it is
                        // released in finally even if either throws.
                        store.resultLock.lock()
                        try {
                            val callResult = store.resultCache[tap]
                            if (callResult == null) {
                                hasAlreadySaved = true
                            } else {
                                ServiceContainer.getInstance().getFrameStore().addFact(RageTapFact(callResult.gestureId))
                            }
                        } finally {
                            store.resultLock.unlock()
                        }
                        // Only taps with no cached result get the rage flag.
                        if (hasAlreadySaved) tap.setRage(true)
                        val tag = Verbose.LogTag.DEFAULT
                        // Debug lines are written only when both verbose and debug logging are on,
                        // and a logging exception is printed instead of being thrown.
                        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "(${tap.gestureType}, ${tap.time}, ${tap.x}, ${tap.y}) isRage: rage flagged",
                                    Verbose.LogLevel.DEBUG,
                                    tag,
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    val tag = Verbose.LogTag.DEFAULT
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal("++++++++++++++++++++++++++++++++", Verbose.LogLevel.DEBUG, tag)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    val factoryParams = HashMap<String, String>()
                    val firstTime = tapList[0].time
                    val factLog = ServiceContainer.getInstance().getFrameStore()
                    val store = target
                    val firstTap = tapList[0]
                    store.resultLock.lock()
                    var screenTimestampUs = try {
                        // A missing cache entry for the first tap yields -1, which triggers the
                        // fallback below.
                        store.resultCache[firstTap]?.rawSessionTimeUs ?: -1L
                    } finally {
                        store.resultLock.unlock()
                    }
                    // Falls back to the tap's own time when no entry is stored.
                    if (screenTimestampUs < 0L) {
                        // Scales the tap time by 1e6 into the microsecond unit used by
                        // rawSessionTimeUs, so 2.5 becomes 2500000.
                        screenTimestampUs = Math.round(firstTime * 1e6)
                    }
                    val screen = factLog.findRecordAt(screenTimestampUs)
                    val activityName = screen?.screenName
                    // An empty activity name is stored when no screen record matches the
                    // timestamp.
                    factoryParams["activity"] = activityName ?: ""
                    ServiceContainer.getInstance().getFrameStore().addFact(InternalEventLogged(
                        "rageTap",
                        screenTimestampUs,
                        factoryParams,
                        null,
                    ))
                }
            }
        }

        // Runs on every flush, so taps never carry over into the next round.
        taps = ArrayList()
        rageCount = 0
    }
}
