package app.session

internal class RecordingResetter(
    private val factLog: FactLog,
    private val encodeState: EncodeState,
    private val screenTagManager: ScreenResolver,
    private val clearRecordedGestureRefs: ClearRecordedGesturesAction,
) {
    private val clearOcclusionRecorder: () -> Unit = ClearCacheFunction()

    /**
     * Pending listener lists are first merged into the active lists. Then the fact log, occlusion
     * recorder, gesture refs and encode state are reset.
     */
    fun clearState() {
        screenTagManager.ignoreList.apply {
            with(stateHolder) {
                sessionListeners.addAll(pendingSessionList)
                stopListeners.addAll(pendingStopList)
                errorListeners.addAll(pendingList)

                // cache must be non-null here. Clearing and ignoring happen only when it has
                // entries.
                if(cache!!.isNotEmpty()) {
                    screenListeners.clear()
                    cache.clear()

                    val tagsToIgnore = mutableListOf<Any>().apply {
                        addAll(stopListeners!!)
                        addAll(sessionListeners!!)
                        addAll(errorListeners!!)
                    }
                    this@apply.addToIgnoreList(tagsToIgnore)
                }
            }
        }
        factLog.reset()
        clearOcclusionRecorder.invoke()
        clearRecordedGestureRefs.invoke()
        encodeState.offset = 0F
        encodeState.buffer = null
    }
}
