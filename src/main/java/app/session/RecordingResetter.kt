/*
 * Resets per-recording state in one pass. It moves pending entries of the screen resolver's ignore
 * list into its listener lists, and when cached events exist it clears them and re-registers every
 * String entry as ignored tags. It then resets the fact log, clears the occlusion cache and
 * recorded gesture references, and zeroes the encode state's time offset and buffer.
 */
package app.session

internal class RecordingResetter(
    private val factLog: FactStore,
    private val encodeState: EncodeState,
    private val screenTagManager: ScreenResolver,
    private val clearRecordedGestureRefs: ClearRecordedGesturesAction,
) {
    private val clearOcclusionRecorder: () -> Unit = ClearCacheFunction()

    fun clearState() {
        screenTagManager.ignoreList.apply {
            with(stateHolder) {
                sessionListeners.addAll(ignoreA)
                stopListeners.addAll(ignoreB)
                errorListeners.addAll(pendingList)

                // Clearing and re-adding tags happen only when cached events exist; otherwise the
                // listener lists just keep the entries added above.
                if(eventsOnCache!!.isNotEmpty()) {
                    screenListeners.clear()
                    eventsOnCache.clear()

                    val tagsToIgnore = ArrayList<String>().apply {
                        addAll(stopListeners!!.filterIsInstance<String>())
                        addAll(sessionListeners!!.filterIsInstance<String>())
                        addAll(errorListeners!!.filterIsInstance<String>())
                    }
                    // this@apply targets the ignore list itself, not the stateHolder receiver of
                    // with.
                    this@apply.addToIgnoreList(tagsToIgnore)
                }
            }
        }
        factLog.reset()
        clearOcclusionRecorder.invoke()
        clearRecordedGestureRefs.invoke()
        encodeState.timeOffset = 0F
        encodeState.buffer = null
    }
}
