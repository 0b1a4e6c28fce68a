/*
 * Decides when a session's upload is scheduled and hands it to a background scheduler kept in the
 * shared UploadScheduler2 state. handleSessionUpload saves the session and refreshes its timeout
 * and upload flag. It then either waits for a pending retry time or calls scheduleImmediateUpload,
 * and finally writes the stored session to the manifest. Both scheduling methods try the legacy
 * delegate first, then the WorkManager wrapper, and otherwise initialize UploadScheduler2 and try
 * again. A failed WorkManager enqueue switches the shared state to a legacy delegate for all later
 * calls.
 */
package app.session

import com.uxcam.screenaction.log.Verbose

internal class UploadScheduler(
    private val store: SessionRegistry,
    private val sessionTtl: TimeSource,
) {
    /**
     * A null state does nothing. The session is saved before any check, so it is stored even
     * without a backend id; a null or empty backend id ends the call after that save.
     */
    fun handleSessionUpload(state: UploadSession?) {
        val session = state ?: return
        store.saveSession(session)
        val localId = session.localSessionId
        val backendId = session.backendSessionId ?: return
        if (backendId.isNotEmpty()) {
                // The TTL is read on every call and overwrites timeoutMs. Example: createdAtMs
                // 1,000, now 10,000 and TTL 5,000 give an age of 9,000, which is over 5,000, so
                // the flag is marked if the other conditions hold. A TTL of 0 never marks it.
                val ttlMs = sessionTtl.getTimeMillis()
            session.timeoutMs = ttlMs
                // The upload flag is set only when retry is allowed, the upload is unfinished, the
                // session's age is greater than timeoutMs and the TTL is positive.
                if (session.retryAllowed &&
                !session.uploadFinished &&
                System.currentTimeMillis() - session.createdAtMs > session.timeoutMs && ttlMs > 0
                ) {
                    ManifestStore.markUploadFlag(localId)
                }
            val currentTime = System.currentTimeMillis()
            val retryTime = session.nextAttemptAtMs
            // A nextAttemptAtMs of 0 means there is no wait. While the retry time is still in the
            // future, the session is only written to the manifest and nothing is scheduled.
            if (retryTime != 0L && currentTime < retryTime) {
                store.findSession(localId)?.let { stored -> ManifestStore.saveManifest(stored) }
                return
            }
            scheduleImmediateUpload(session)
                // The manifest is written from the registry's copy as read after scheduling. It is
                // skipped when the registry has no session under localId.
                store.findSession(localId)?.let { stored -> ManifestStore.saveManifest(stored) }
        }
    }

    /**
     * Delays below one second are raised to 1,000 ms, so 200 becomes 1,000 and 5,000 stays 5,000.
     * Without a current backend context nothing is scheduled, but the retry message is still
     * logged.
     */
    fun scheduleDelayedUpload(state: UploadSession, delayMs: Long) {
        val clampedDelay = maxOf(1000L, delayMs)
        val localId = state.localSessionId
        val context = BackendSessionStore.currentContext()
        if (context != null) {
            val result: SessionResult = if (UploadScheduler2.legacyDelegate != null) {
                UploadScheduler2.legacyDelegate!!.scheduleDelayedUpload(
                    context, localId, clampedDelay
                )
            } else if (UploadScheduler2.workManagerWrapper != null) {
                var r = UploadScheduler2.workManagerWrapper!!.enqueueDelayedUpload(
                    clampedDelay, localId
                )
                // Any non-success result, not only a Failure, turns WorkManager off in the shared
                // state and installs a legacy delegate. This call then retries once through that
                // delegate, and later calls use it directly.
                if (r !is UploadSuccess2) {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[SCHEDULER] WorkManager delayed enqueue failed, switching to legacy: ${(r as? Failure)?.exception?.message ?: "unknown"}",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.DEFAULT
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    UploadScheduler2.workManagerAvailable = false
                    UploadScheduler2.workManagerWrapper = null
                    UploadScheduler2.legacyDelegate = SessionUploadScheduler(context)
                    r = UploadScheduler2.legacyDelegate?.scheduleDelayedUpload(
                        context, localId, clampedDelay
                    ) ?: Failure(
                        IllegalStateException("WorkManager scheduling failed and no legacy delegate available")
                    )
                }
                r
            } else {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SCHEDULER] Not initialized, attempting initialization",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // After initialization the legacy delegate is preferred over the wrapper. If
                // initialization set up neither, the result is a Failure.
                UploadScheduler2.initialize(context)
                UploadScheduler2.legacyDelegate?.scheduleDelayedUpload(
                    context, localId, clampedDelay
                ) ?: UploadScheduler2.workManagerWrapper?.enqueueDelayedUpload(
                    clampedDelay, localId
                ) ?: Failure(
                    IllegalStateException("Upload scheduler not properly initialized")
                )
            }
            // Only a success moves the session to SCHEDULED; any other result leaves its registry
            // state unchanged.
            if (result is UploadSuccess2) store.updateState(localId, ScheduleState.SCHEDULED)
        }
        Verbose.debugD(
            { buildRetryMessage(localId, clampedDelay, state) },
            Verbose.LogTag.SESSION_UPLOAD
        )
    }

    fun scheduleImmediateUpload(state: UploadSession?) {
        if (state == null) return
        // Scheduling continues only when uploadInProgress is set, a backend id is present, and the
        // session is either finished or not allowed to retry. Every other combination returns
        // without touching the registry.
        if (!state.uploadInProgress || (!state.uploadFinished && state.retryAllowed) || !state.hasBackendSessionId()) return
        when (state.phase) {
            // Sessions that are already scheduled, running or completed are not scheduled again.
            ScheduleState.SCHEDULED, ScheduleState.IN_PROGRESS, ScheduleState.COMPLETED -> return
            else -> Unit
        }
        val localId = state.localSessionId
        // READY is written before the context is looked up, so a missing context leaves the
        // session in READY.
        store.updateState(localId, ScheduleState.READY)
        val context = BackendSessionStore.currentContext() ?: return
        val result: SessionResult = if (UploadScheduler2.legacyDelegate != null) {
            UploadScheduler2.legacyDelegate!!.scheduleUpload(context, localId)
        } else if (UploadScheduler2.workManagerWrapper != null) {
            var r = UploadScheduler2.workManagerWrapper!!.enqueueUpload(localId)
            if (r !is UploadSuccess2) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SCHEDULER] WorkManager enqueue failed, switching to legacy: ${(r as? Failure)?.exception?.message ?: "unknown"}",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                UploadScheduler2.workManagerAvailable = false
                UploadScheduler2.workManagerWrapper = null
                UploadScheduler2.legacyDelegate = SessionUploadScheduler(context)
                r = UploadScheduler2.legacyDelegate?.scheduleUpload(context, localId)
                    ?: Failure(
                        IllegalStateException("WorkManager scheduling failed and no legacy delegate available")
                    )
            }
            r
        } else {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[SCHEDULER] Not initialized, attempting initialization",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            UploadScheduler2.initialize(context)
            UploadScheduler2.legacyDelegate?.scheduleUpload(context, localId)
                ?: UploadScheduler2.workManagerWrapper?.enqueueUpload(localId)
                ?: Failure(IllegalStateException("Upload scheduler not properly initialized"))
        }
        // A Failure resets the state to READY and logs a warning. A result that is neither a
        // success nor a Failure keeps the READY set above.
        when (result) {
            is UploadSuccess2 -> store.updateState(localId, ScheduleState.SCHEDULED)
            is Failure -> {
                store.updateState(localId, ScheduleState.READY)
                Verbose.debugW(
                    { buildScheduleFailureMessage(localId, result) }, Verbose.LogTag.SESSION_UPLOAD
                )
            }
        }
    }

    companion object {
        /**
         * Example: session abc with a 1,000 ms delay and retryCount 2 gives "Scheduled retry for
         * session abc in 1000 ms (failures=2)".
         */
        private fun buildRetryMessage(sessionId: String, delayMs: Long, state: UploadSession): String =
            "Scheduled retry for session $sessionId in $delayMs ms (failures=${state.retryCount})"

        /**
         * The exception message is read only from a Failure; any other outcome prints
         * null.
         */
        private fun buildScheduleFailureMessage(sessionId: String, outcome: SessionResult): String =
            "[UPLOAD-FLOW] Failed to schedule WorkManager upload for session $sessionId: ${(outcome as? Failure)?.exception?.message}"
    }
}
