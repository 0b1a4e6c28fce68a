/*
 * Starts a recording session for a trigger in two phases. The first phase, requestSessionStart,
 * runs under the shared stateMutex. It reads the lifecycle state, checks the preconditions and the
 * app key, registers a fresh local session id with the lifecycle manager, and returns either a
 * final Immediate result or a RunVerification hand-off. The second phase, resumeQueuedSession,
 * runs after that lock is released. For a queued id it waits until the lifecycle is verifying that
 * exact id, then calls the verification service on the IO dispatcher and passes the response to
 * the success or failure handler. On success the handler builds a SessionContext, rechecks
 * foreground ownership, applies the offline quota and applies a manual configuration.
 * applySessionSettings and markStartFailed take an already returned SessionContext and are not
 * called from within this class.
 */
package app.session

import android.content.Context
import android.text.TextUtils
import app.session.FileNameProvider
import com.uxcam.datamodel.UXConfig
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock

/**
 * Starts a session in two stages. First come the state and precondition checks and lifecycle
 * registration under stateMutex. Then verification and the building of the SessionContext run
 * outside that lock.
 */
internal class LoadRunner(
    private val appContext: Context,
    private val verificationService: VerificationRepository2,
    private val settingsApplier: SettingsApplier,
    private val sessionRepository: SessionPropertyStore,
    private val uxConfigRepository: ConfigProvider,
    private val contextBuilder: ContextBuilder,
    private val offlineManager: OfflineSessionCounter?,
    private val sessionEventListener: EventBuffer?,
    private val stateMutex: Mutex,
    private val cancelStateManager: PreferenceHolder?,
    val lifecycleManager: LifecycleManager,
    private val appVisibilitySource: AppVisibilitySource,
    private val asyncScope: kotlinx.coroutines.CoroutineScope
) : StateMarker {

     // Maximum time to wait on the lifecycle state for a queued session.
     private val verifyTimeoutMs = 30_000L

     /**
      * Local session ids whose settings applySessionSettings has already applied. Only startMutex
      * guards it, never stateMutex. Ids are added here and never removed inside this class.
      */
     private val verifiedSessionKeys = mutableSetOf<String>()
     /**
      * A lock separate from the injected stateMutex. applySessionSettings holds only this one, for
      * just the check-and-add on verifiedSessionKeys.
      */
     private val startMutex = Mutex()

    /**
     * Public entry point. An Immediate result from the locked stage is returned unchanged. Only a
     * RunVerification continues, so the suspending verification call never runs while stateMutex
     * is held.
     */
    suspend fun beginSession(trigger: Trigger): PreconditionResult {
        // The when is exhaustive over the sealed result, so no else is needed. The Immediate
        // branch returns from beginSession itself, and the other branch only narrows the type for
        // the next call.
        val prepared = when (val stage1Result = requestSessionStart(trigger)) {
            is SessionStartRequestResult.Immediate -> return stage1Result.result

            is SessionStartRequestResult.RunVerification -> stage1Result
        }
        // stateMutex is already released here. Start requests that arrive while this one waits or
        // verifies are judged by whatever lifecycle state and startSession2 answer they see at
        // that moment.
        return resumeQueuedSession(prepared)
    }

    /**
     * Makes every state-dependent decision inside one stateMutex section: state snapshot,
     * preconditions, app key, id creation and lifecycle registration. Any early exit is an
     * Immediate. Reaching the end means the lifecycle accepted the new id, either to proceed now
     * or as queued.
     */
    private suspend fun requestSessionStart(trigger: Trigger): SessionStartRequestResult {
        // A label used only in log text. The same mapping is repeated in
        // handleVerificationSuccess, handleOfflineSession and checkPreconditions. Trigger types
        // not listed fall back to toString().
        val triggerName = when (trigger) {
            is ManualTagRequest -> "Manual"
            is IdleState -> "NewSession"
            is NoopSink -> "ForegroundResume"
            is InternalValidationRequest -> "Internal(validateAndStartVerification)"
            else -> trigger.toString()
        }

        // withLock returns the block's value, so each return@withLock becomes this method's
        // result. The mutex is released on every path out of the block, including a thrown
        // exception.
        return stateMutex.withLock {
            // ===== STEP 1: STATE CHECK =====
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                // A logging error is printed and swallowed, so logging can never change the start
                // decision. The same pattern wraps every log call in this class.
                try {
                    Verbose.logInternal(
                        "[SESSION_START_REQUEST] Trigger=$triggerName State=${lifecycleManager.stateFlow.value}",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    // Printing the stack trace is the only handling. Control falls through to the
                    // state snapshot as if logging had succeeded.
                    e.printStackTrace()
                }
            }

            // A single snapshot drives the when below. checkPreconditions reads stateFlow.value
            // again later for its killed-key check.
            val currentState = lifecycleManager.stateFlow.value
            // Running, Verifying, Initializing and ServiceStarting end the request here. Idle,
            // Stopped, Stopping and Failed continue (startSession queues a start behind a stop); a
            // Failed state caused by INVALID_APP_KEY is stopped later in checkPreconditions.
            when (currentState) {
                is RunningState -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[SESSION_ALREADY_ACTIVE] Trigger=$triggerName " +
                                        "State=RUNNING Result=SKIPPED Reason=SESSION_ALREADY_ACTIVE",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.SESSION
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // An active session is reported as a skip with SESSION_ALREADY_ACTIVE and no
                    // context, not as AlreadyInProgressEvent. Callers can therefore tell "already
                    // recording" from "start in progress".
                    return@withLock SessionStartRequestResult.Immediate(
                        PreconditionSkipped(
                            reason = SkipReason.SESSION_ALREADY_ACTIVE,
                            message = "Session is already active",
                            trigger = trigger,
                            sessionContext = null
                        )
                    )
                }

                is VerifyingSession -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[SESSION_IN_PROGRESS] Trigger=$triggerName " +
                                        "State=VERIFYING Result=ALREADY_IN_PROGRESS",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.SESSION
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Verifying, Initializing and ServiceStarting all return the same
                    // AlreadyInProgressEvent for the trigger. Only the log tag text differs
                    // between them.
                    return@withLock SessionStartRequestResult.Immediate(AlreadyInProgressEvent(trigger))
                }

                is InitializingState -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[SESSION_INITIALIZING] Trigger=$triggerName " +
                                        "State=INITIALIZING Result=ALREADY_IN_PROGRESS",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.SESSION
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The same result as the VerifyingSession branch. No lifecycle call is made
                    // and no local id is generated for a rejected request.
                    return@withLock SessionStartRequestResult.Immediate(AlreadyInProgressEvent(trigger))
                }

                is ServiceStarting -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[SESSION_SERVICE_STARTING] Trigger=$triggerName " +
                                        "State=SERVICE_STARTING Result=ALREADY_IN_PROGRESS",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.SESSION
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Also AlreadyInProgressEvent. These three in-progress states never reach
                    // checkPreconditions or resolveAppKey.
                    return@withLock SessionStartRequestResult.Immediate(AlreadyInProgressEvent(trigger))
                }

                is Idle,
                Stopped,
                is Stopping,
                is FailedState -> {
                    // Can proceed
                }
            }

            // Apply verbose settings from configuration early
            if (trigger is ManualTagRequest) {
                // Applied before the precondition checks, so their debug logs already follow the
                // manual configuration's verbose flags. handleVerificationSuccess applies the same
                // flags again after verification.
                Verbose.configure(
                    trigger.configuration.isVerboseLogEnabled,
                    trigger.configuration.isVerboseDebugModeEnabled
                )
            }

            // null means every check passed. A non-null value is a PreconditionSkipped or a
            // ReasonedFailure and becomes the Immediate result unchanged.
            val preconditionResult = checkPreconditions(trigger)
            if (preconditionResult != null) {
                // At most one of these two safe casts yields a value. The other is null and prints
                // as "null" in the log line.
                val skipReason = (preconditionResult as? PreconditionSkipped)?.reason
                val failureReason = (preconditionResult as? ReasonedFailure)?.reason
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SESSION_PRECONDITION_FAILED] Trigger=$triggerName " +
                                    "SkipReason=$skipReason FailureReason=$failureReason",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // A precondition result ends the request before any lifecycle registration, so the
                // lifecycle never hears of this attempt.
                return@withLock SessionStartRequestResult.Immediate(preconditionResult)
            }

            // Manual triggers carry their own key. All other triggers read the stored config,
            // which can be null and then gives a null key.
            val appKey = resolveAppKey(trigger)
            // A missing key ends the start as INVALID_CONFIGURATION, again before startSession2.
            // No local session id is registered for it.
            if (appKey == null) {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "App key is missing or invalid",
                            Verbose.LogLevel.ERROR,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return@withLock SessionStartRequestResult.Immediate(
                    ReasonedFailure(
                        reason = FailureReason.INVALID_CONFIGURATION,
                        message = "No app key provided",
                        exception = null,
                        trigger = trigger
                    )
                )
            }
            // ===== STEP 4: GENERATE LOCAL SESSION ID =====
            val appKeyHash = System.currentTimeMillis().hashCode()
            // The id is a random UUID, a dash, then the Int hash of the current time in
            // milliseconds. Long.hashCode folds the high 32 bits into the low ones with XOR, so
            // the suffix can be negative and the id then contains two dashes in a row.
            val localSessionId = "${UUID.randomUUID()}-${appKeyHash}"

            // Notify lifecycle handler
            val queueResult = lifecycleManager.startSession2(localSessionId)
            // startSession2's answer decides the path. Proceed lets verification run at once, and
            // QueuedState defers it until the lifecycle switches to verifying this id. Every other
            // answer ends the request here.
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[LIFECYCLE] startSession($localSessionId) result: $queueResult",
                        Verbose.LogLevel.DEBUG,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Only Proceed and QueuedState produce a value for queued. Every other branch returns
            // from withLock with an Immediate, so the code after this when runs only for those two
            // outcomes.
            val queued = when (queueResult) {
                is Proceed -> false
                is QueuedState -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[LIFECYCLE] Session $localSessionId queued, deferring verification",
                                Verbose.LogLevel.INFO,
                                Verbose.LogTag.DEFAULT
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // A queued id skips building the verification context below.
                    // resumeQueuedSession builds it later, once the id is confirmed as pending.
                    true
                }

                is AlreadyStarting -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[LIFECYCLE] Session already starting, skipping",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.DEFAULT
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The lifecycle reports another start in flight, the same outcome the state
                    // check gives for the in-progress states.
                    return@withLock SessionStartRequestResult.Immediate(AlreadyInProgressEvent(trigger))
                }

                is AlreadyRunningState -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[LIFECYCLE] Session already running, skipping",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.DEFAULT
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // A running session found by the lifecycle is reported exactly like the
                    // RunningState branch of the state check: a skip with SESSION_ALREADY_ACTIVE.
                    return@withLock SessionStartRequestResult.Immediate(
                        PreconditionSkipped(
                            reason = SkipReason.SESSION_ALREADY_ACTIVE,
                            message = "Session is already running",
                            trigger = trigger,
                            sessionContext = null
                        )
                    )
                }

                is AlreadyQueuedState -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[LIFECYCLE] Session already queued, skipping",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.DEFAULT
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // A start already queued behind this one counts as in progress. The new id is
                    // not kept anywhere.
                    return@withLock SessionStartRequestResult.Immediate(AlreadyInProgressEvent(trigger))
                }

                is StopRestartRejected -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[LIFECYCLE] Session start rejected: Cannot restart session being stopped",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.DEFAULT
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // A start refused because a stop is running is a skip with
                    // SESSION_START_REJECTED. Callers see a distinct reason from the in-progress
                    // cases.
                    return@withLock SessionStartRequestResult.Immediate(
                        PreconditionSkipped(
                            reason = SkipReason.SESSION_START_REJECTED,
                            message = "Cannot restart session being stopped",
                            trigger = trigger,
                            sessionContext = null
                        )
                    )
                }
                else -> return@withLock SessionStartRequestResult.Immediate(AlreadyInProgressEvent(trigger))
            }

            // A queued session builds its verification context once it resumes
            val verificationContext = if (queued) {
                // Deferred for a queued id. If resumeQueuedSession finds that id no longer
                // pending, no verification context is ever built for it.
                null
            } else {
                // For a Proceed id the context is built while stateMutex is still held, before the
                // lock is released.
                contextBuilder.buildVerificationContext(trigger)
            }
            // Carries everything stage two needs. triggerName is included but resumeQueuedSession
            // does not read it, and queued true always comes with a null verificationContext.
            return@withLock SessionStartRequestResult.RunVerification(
                trigger = trigger,
                triggerName = triggerName,
                appKey = appKey,
                verificationContext = verificationContext,
                localSessionId = localSessionId,
                queued = queued
            )
        }
    }

    /**
     * The second stage, run without stateMutex. It waits for a queued id to become the one being
     * verified, supplies the context if stage one deferred it, verifies, and dispatches on the
     * response type.
     */
    private suspend fun resumeQueuedSession(prepared: SessionStartRequestResult.RunVerification): PreconditionResult {
        val trigger = prepared.trigger
        val appKey = prepared.appKey
        val localSessionId = prepared.localSessionId

        // Only queued ids wait; a Proceed id goes straight to verification. A queued id whose wait
        // timed out, or that was overtaken by another id, returns AlreadyInProgressEvent without
        // calling the verification service.
        if (prepared.queued && !isSessionPending(localSessionId)) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[LIFECYCLE] Queued session $localSessionId no longer pending; skipping verification",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // No lifecycle failure is reported on this path. On timeout, isSessionPending has
            // already released the pending entry.
            return AlreadyInProgressEvent(trigger)
        }

        // Non-null for a Proceed id, which got its context in stage one. Null for a queued id,
        // which builds its context here, outside the lock.
        val verificationContext = prepared.verificationContext ?: contextBuilder.buildVerificationContext(trigger)

        val response = try {
            // verify runs on the IO dispatcher. Any exception but cancellation it throws becomes a
            // Failed outcome and is reported to the lifecycle.
            withContext(Dispatchers.IO) {

                verificationService.verificationSettingsForContext(verificationContext, appKey)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates to the caller. CancellationException
            // is an Exception, so without this catch the generic one below would turn a
            // cancellation into a failed start.
            throw e
        } catch (e: Exception) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "Session verification failed: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.SESSION
                    )
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            // A thrown error becomes FailureReason.UNKNOWN. A VerificationError response, by
            // contrast, is mapped by its kind in handleVerificationFailure.
            return handleVerificationException(trigger, localSessionId, e)
        }

        // Exhaustive over the two response types. The result is whatever the chosen handler
        // returns: success, skip or failure.
        return when (response) {
            is VerificationSuccess -> handleVerificationSuccess(
                response,
                trigger,
                appKey,
                localSessionId
            )

            is VerificationError -> handleVerificationFailure(
                response,
                trigger,
                appKey,
                localSessionId
            )
        }
    }

    // Applies settings once per local session.
    suspend fun applySessionSettings(sessionContext: SessionContext) {
        // The key is the local id, not the backend id, so offline and online contexts are tracked
        // alike.
        val localSessionId = sessionContext.localSessionId
        // Checking and adding happen under the same lock, so two concurrent calls with one id
        // apply settings only once.
        startMutex.withLock {
            if (!verifiedSessionKeys.contains(localSessionId)) {
                // If applySettings throws, the id is never added, so a later call for the same id
                // tries again.
                settingsApplier.applySettings(sessionContext)
                verifiedSessionKeys.add(localSessionId)
            }
        }
    }

    /**
     * A start that failed after verification gives back the offline slot its session took (an
     * offline session that handleOfflineSession let record).
     */
    fun markStartFailed(sessionContext: SessionContext) {
        // Both conditions must hold: only a context with a missing backend session whose recording
        // stayed enabled got its counter incremented in handleOfflineSession. For example, an
        // offline start that hit the limit had recordingEnabled cleared, so failing it does not
        // decrement.
        if (sessionContext.backendSessionMissing && sessionContext.verifiedSettings.recordingEnabled) {
            // With no offlineManager nothing was counted and nothing is given back.
            offlineManager?.decrementOfflineSessionCount()
        }
    }

    /**
     * Returns true only when, after the bounded wait, the lifecycle state is VerifyingSession for
     * this same local id.
     */
    private suspend fun isSessionPending(localSessionId: String): Boolean {
        // Bounded wait on the lifecycle state; on timeout the pending entry for this session is released.
        return when (val state = withTimeoutOrNull(verifyTimeoutMs) {
            // first returns the first value that is not RunningState, including the current value
            // if it already qualifies. The wait therefore lasts only while the state stays
            // RunningState.
            lifecycleManager.stateFlow.first { it !is RunningState }
        }) {
            // withTimeoutOrNull yields null only when verifyTimeoutMs, 30 000 ms, passes with no
            // non-Running value seen.
            null -> {
                // Timed out: release our state-machine waiter for this session.
                lifecycleManager.consumePendingSession(localSessionId)
                // With false the caller returns AlreadyInProgressEvent and does not verify.
                false
            }

            else -> state is VerifyingSession && state.localSessionId == localSessionId
        }
    }

    private fun resolveAppKey(trigger: Trigger): String? {
        // Only ManualTagRequest differs. The listed triggers and the else branch all read the same
        // stored config key, so an unknown trigger type gets the same key too.
        return when (trigger) {
            is ManualTagRequest -> trigger.configuration.appKey
            is IdleState -> uxConfigRepository.config?.appKey
            is InternalValidationRequest -> uxConfigRepository.config?.appKey
            is NoopSink -> uxConfigRepository.config?.appKey
            else -> uxConfigRepository.config?.appKey
        }
    }

    /**
     * Turns a successful verification into a SessionContext, then gates it. In background, or once
     * the lifecycle no longer owns the id, it cancels the backend session and returns a skip that
     * still carries the context. Otherwise it saves the key, applies the offline quota, notifies
     * the listener, applies a manual configuration and returns SessionSuccess.
     */
    private suspend fun handleVerificationSuccess(
        cachedVerification: VerificationSuccess,
        trigger: Trigger,
        appKey: String,
        localSessionId: String
    ): PreconditionResult {
        val triggerName = when (trigger) {
            is ManualTagRequest -> "Manual"
            is IdleState -> "NewSession"
            is NoopSink -> "ForegroundResume"
            is InternalValidationRequest -> "Internal(validateAndStartVerification)"
            else -> trigger.toString()
        }

        // Built before the foreground check, so the session directory is created on disk even for
        // starts that end up skipped. The skip results carry this context.
        val context = buildSessionContext(cachedVerification, localSessionId)
        val currentVisibility = appVisibilitySource.visibilityState.value
        // Only FOREGROUND counts as foreground. Any other visibility value takes the background
        // branch.
        val isCurrentlyInForeground = currentVisibility == AppVisibility.FOREGROUND
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "[VERIFY_FOREGROUND_CHECK] Visibility=$currentVisibility " +
                            "IsInForeground=$isCurrentlyInForeground" +
                            "Trigger=$triggerName AppKey=${appKey.take(8)}",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.VERIFY
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The server-assigned session id. It is null when none was assigned, and then
        // cancelOrphanedSession does nothing.
        val sessionIdToCancel: String? = cachedVerification.settings.sessionId

        // Foreground starts continue only while the lifecycle still owns this local id. Background
        // starts always cancel, stop the lifecycle and return APP_IN_BACKGROUND.
        if (isCurrentlyInForeground) {
            // ===== STEP 2: LIFECYCLE OWNERSHIP CHECK =====
            // A result that arrives after the lifecycle no longer owns this session is stale; cancel it.
            if (!lifecycleManager.shouldProceed2(localSessionId)) {
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "[VERIFY_SKIPPED_STALE] Verification completed after lifecycle ownership ended. " +
                                    "Trigger=$triggerName AppKey=${appKey.take(8)} SessionId=$sessionIdToCancel",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.VERIFY
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Records the backend id with the ALREADY_IN_BACKGROUND code even in this
                // foreground stale case. cancelOrphanedSession uses that code for every call.
                cancelOrphanedSession(sessionIdToCancel)
                return PreconditionSkipped(
                    reason = SkipReason.SESSION_START_REJECTED,
                    message = "Verification completed after the session start was cancelled",
                    trigger = trigger,
                    sessionContext = context
                )
            }
        } else {
            // App is in background
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[VERIFY_SKIPPED_BACKGROUND] App is in background, skipping session start. " +
                                "Trigger=$triggerName AppKey=${appKey.take(8)} SessionId=$sessionIdToCancel",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.VERIFY
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            cancelOrphanedSession(sessionIdToCancel)
            // A stop is requested and then reported complete right away. No recording was started
            // from this verification, so there is nothing to wait for, and the stop reason is
            // UNKNOWN.
            lifecycleManager.stopSession2(StopReason.UNKNOWN)
            lifecycleManager.stopCompleted2()
            return PreconditionSkipped(
                reason = SkipReason.APP_IN_BACKGROUND,
                message = "Verification succeeded but app is in background",
                trigger = trigger,
                sessionContext = context
            )
        }
        // ===== END STEP 2 =====

        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            // Without a backend id the log shows placeholder text instead of null.
            val sessionIdForLog = sessionIdToCancel ?: "N/A (cache fallback)"
            val cacheFallback = cachedVerification.metadata.fallbackFromCache
            try {
                Verbose.logInternal(
                    "[SESSION_VERIFY_SUCCESS] Trigger=$triggerName " +
                            "AppKey=${appKey.take(8)} SessionId=$sessionIdForLog " +
                            "RecordingEnabled=${cachedVerification.settings.recordingEnabled} " +
                            "UploadEnabled=${cachedVerification.settings.uploadEnabled} " +
                            "IsOfflineSession=${cachedVerification.metadata.isOfflineSession} " +
                            "CacheFallback=$cacheFallback",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "Session verified successfully",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Reached only after the foreground and ownership checks pass, so keys from skipped starts
        // are not stored by this method.
        saveAppKeyToStorage(appKey)

        val finalVerification: VerificationSuccess
        var finalContext: SessionContext

        // The offline path may replace both the verification and the context, with recording
        // disabled at the limit. finalVerification is what the listener sees and finalContext is
        // what the caller receives.
        if (context.backendSessionMissing) {
            val offlineResult = handleOfflineSession(cachedVerification, context, trigger, localSessionId)
            finalVerification = offlineResult.first
            finalContext = offlineResult.second
        } else {
            finalVerification = cachedVerification
            finalContext = context
        }

        try {
            // The listener runs in asyncScope and is not awaited. The try covers only scheduling,
            // so an exception thrown inside onConfigFetched is not caught here.
            sessionEventListener?.let { listener ->
                asyncScope.launch {
                    listener.onConfigFetched(appKey, finalVerification.settings, finalVerification)
                }
            }
        } catch (e: Throwable) {
            // Errors while scheduling the listener do not fail the session start
        }

        // Apply configuration only for Manual trigger
        if (trigger is ManualTagRequest) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[SESSION_CONFIG_APPLY] Trigger=Manual ConfigApplied=true",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A manual configuration reaches the stored config only after verification succeeded
            // and the session was kept. The verbose flags are then reconfigured from the same
            // object.
            val manualConfig = trigger.configuration

            // Apply the new configuration
            uxConfigRepository.config.apply(manualConfig)

            // Update verbose settings after config is applied
            Verbose.configure(
                manualConfig.isVerboseLogEnabled,
                manualConfig.isVerboseDebugModeEnabled
            )
        }

        // ===== FINAL CHECK: All verification completed successfully =====
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            val sessionIdForLog = sessionIdToCancel ?: "N/A (cache fallback)"
            val cacheFallback = cachedVerification.metadata.fallbackFromCache
            try {
                Verbose.logInternal(
                    "[SESSION_READY] Trigger=$triggerName SessionId=$sessionIdForLog State=VERIFIED " +
                            "Result=SUCCESS CacheFallback=$cacheFallback IsOffline=${finalContext.backendSessionMissing}",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // For an offline start over the limit, finalContext has recording disabled, yet the result
        // is still a success.
        return SessionSuccess(finalContext, trigger)
    }

    /**
     * Creates the session directory named after the local id under the root path, builds a video
     * config, and returns an offline or an online context. A context is offline when the server
     * gave no session id or the result came from cache. For example, sessionId "abc" with
     * fallbackFromCache true still yields an offline context whose backend id is null.
     */
    private fun buildSessionContext(
        cachedVerification: VerificationSuccess,
        localSessionId: String
    ): SessionContext {
        val isOfflineSession = cachedVerification.settings.sessionId == null ||
                cachedVerification.metadata.fallbackFromCache

        // handleOfflineSession calls this a second time for the same id when the offline limit is
        // hit. The exists check makes the second call reuse the directory.
        val sessionDir = File(File(FileNameProvider.getRootPath(true)), localSessionId).apply {
            if (!exists()) mkdirs()
        }

        // Any exception while creating the video config leaves videoConfig null. The session
        // context is still built and returned with it.
        val videoConfig = try {
            // A null quality from the server falls back to 3, the value passed to
            // createVideoConfig.
            val quality = cachedVerification.settings.videoQuality
                ?: 3

                 val factory = VideoConfigFactory(appContext, CodecSelector())
                 val config = factory.createVideoConfig(quality)
                 if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                     try {
                         Verbose.logInternal(
                             "[VIDEO_CONFIG_CREATE] Created VideoSessionConfig: $config",
                             Verbose.LogLevel.DEBUG,
                             Verbose.LogTag.DEFAULT
                         )
                     } catch (e: Exception) {
                         e.printStackTrace()
                     }
                 }
                 config

        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[VIDEO_CONFIG_CREATE] Failed to create VideoSessionConfig, video recording may use fallback settings: ${e.message}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            null
        }

        // Both offline cases, no server id and cache fallback, get OfflineReason.NETWORK_ERROR.
        // The online context has a null offline reason.
        return if (isOfflineSession) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[SESSION_CONTEXT_CREATE] Creating OFFLINE session context: " +
                                "local=$localSessionId, videoConfig=$videoConfig",
                        Verbose.LogLevel.DEBUG,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Offline session
            SessionContext(
                localSessionId,
                null,
                cachedVerification.settings,
                sessionDir,
                System.currentTimeMillis(),
                videoConfig,
                OfflineReason.NETWORK_ERROR
            )
        } else {
            // The !! holds because isOfflineSession is false only when settings.sessionId is
            // non-null.
            val backendId = cachedVerification.settings.sessionId!!

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[SESSION_CONTEXT_CREATE] Creating ONLINE session context: " +
                                "local=$localSessionId backend=$backendId, videoConfig=$videoConfig",
                        Verbose.LogLevel.DEBUG,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Online session
            SessionContext(
                localSessionId,
                backendId,
                cachedVerification.settings,
                sessionDir,
                System.currentTimeMillis(),
                videoConfig,
                null
            )
        }
    }

    // Returns Pair<VerificationSuccess, SessionContext> - updated cache + context with recording disabled if limit reached
    private fun handleOfflineSession(
        cachedVerification: VerificationSuccess,
        context: SessionContext,
        trigger: Trigger,
        localSessionId: String
    ): Pair<VerificationSuccess, SessionContext> {
        val triggerName = when (trigger) {
            is ManualTagRequest -> "Manual"
            is IdleState -> "NewSession"
            is NoopSink -> "ForegroundResume"
            is InternalValidationRequest -> "Internal(validateAndStartVerification)"
            else -> trigger.toString()
        }

        // Limit precedence: maxOfflineVideos, then maxPendingSessions, then 5. For example, limits
        // with maxOfflineVideos null and maxPendingSessions 3 give 3, and no limits at all give 5.
        val verifyLimits = cachedVerification.metadata.verifyLimits
        val maxOfflineVideos = verifyLimits?.maxOfflineVideos
            ?: verifyLimits?.maxPendingSessions
            ?: 5

        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[SESSION_OFFLINE_CHECK] Checking offline limits: maxAllowed=$maxOfflineVideos",
                    Verbose.LogLevel.DEBUG,
                    Verbose.LogTag.DEFAULT
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // With no offlineManager there is no limit and no counting. Execution drops to the end and
        // returns the inputs unchanged.
        if (offlineManager != null) {
            var canStartOffline = false
            val checkLock: ReentrantLock = offlineManager.lock
            checkLock.lock()
            try {
                // The counter is the current_offline_session_count int in the manager's
                // preferences. Example: count 4 and max 5 allows the start and stores 5. The next
                // offline start sees 5 < 5 as false and runs without video.
                if (offlineManager.preferenceHelper.getInt("current_offline_session_count") < maxOfflineVideos) {
                    canStartOffline = true
                }
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } finally {
                // The finally releases the lock even if reading the counter throws.
                checkLock.unlock()
            }

            // Over the limit the session still starts. Only recordingEnabled is cleared, and the
            // counter is not incremented.
            if (!canStartOffline) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SESSION_OFFLINE_LIMIT] Trigger=$triggerName " +
                                    "MaxOffline=$maxOfflineVideos Result=SKIPPED " +
                                    "Reason=MAX_OFFLINE_SESSIONS_REACHED",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SESSION_OFFLINE_LIMIT] Max offline sessions reached: " +
                                    "$maxOfflineVideos",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                //  continue session recording with video recording DISABLED by modifying VerifiedSettings.recordingEnabled
                val updatedSettings = cachedVerification.settings.copy(recordingEnabled = false)
                // copy keeps every other field, including sessionId and metadata, so the rebuilt
                // context is still offline.
                val updatedCache = cachedVerification.copy(settings = updatedSettings)
                // Rebuild context with updated settings
                val updatedContext = buildSessionContext(updatedCache, localSessionId)
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SESSION_OFFLINE_LIMIT] Continue session recording with video recording disabled",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return Pair(updatedCache, updatedContext)
            } else {
                val incrementLock: ReentrantLock = offlineManager.lock
                // The counter is read and written again under the manager's lock, and
                // previousCount + 1 is stored. This is the slot that markStartFailed gives back.
                incrementLock.lock()
                try {
                    val previousCount = offlineManager.preferenceHelper.getInt("current_offline_session_count")
                    val newCount = previousCount + 1
                    offlineManager.preferenceHelper.putInt("current_offline_session_count", newCount)
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "Incremented offline count: $previousCount \u2192 $newCount",
                                Verbose.LogLevel.DEBUG,
                                Verbose.LogTag.DEFAULT
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } finally {
                    incrementLock.unlock()
                }
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[SESSION_OFFLINE_INCREMENT] Incremented offline session counter",
                            Verbose.LogLevel.DEBUG,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } else {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[SESSION_OFFLINE_MANAGER_NULL] OfflineSessionManager not available, skipping limit check",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Reached under the limit after incrementing, or when no offlineManager exists. The
        // original verification and context go back unchanged.
        return Pair(cachedVerification, context)
    }

    /**
     * Maps the error kind twice, once to a FailureReason for the caller and once to a
     * VerifyFailureCode for the lifecycle. It reports the failure to the lifecycle, schedules the
     * listener event, then returns a ReasonedFailure.
     */
    private suspend fun handleVerificationFailure(
        verificationError: VerificationError,
        trigger: Trigger,
        appKey: String,
        localSessionId: String
    ): PreconditionResult {
        // Map ErrorKind to SDK FailureReason
        val sdkFailureReason = when (verificationError.reason) {
            // Every reason except NETWORK_ERROR and PRECONDITION_FAILED maps to
            // VERIFICATION_FAILED for the caller, including INVALID_RESPONSE through else.
            ErrorKind.SERVER_ERROR -> FailureReason.VERIFICATION_FAILED
            ErrorKind.NETWORK_ERROR -> FailureReason.NETWORK_ERROR
            ErrorKind.PRECONDITION_FAILED -> FailureReason.PRECONDITION_FAILED
            ErrorKind.INVALID_APP_KEY -> FailureReason.VERIFICATION_FAILED
            else -> FailureReason.VERIFICATION_FAILED
        }

        // Map VerificationError reason to VerifyFailureCode for lifecycle
        val verifyFailureReason = when (verificationError.reason) {
            // A key error becomes INVALID_APP_KEY for the lifecycle. A Failed state with that
            // code makes checkPreconditions skip later starts as APP_KEY_KILLED.
            ErrorKind.INVALID_APP_KEY -> VerifyFailureCode.INVALID_APP_KEY
            ErrorKind.SERVER_ERROR -> VerifyFailureCode.VERIFICATION_FAILED
            ErrorKind.NETWORK_ERROR -> VerifyFailureCode.VERIFICATION_FAILED
            ErrorKind.INVALID_RESPONSE -> VerifyFailureCode.VERIFICATION_FAILED
            // PRECONDITION_FAILED keeps its own name in both mappings. NETWORK_ERROR keeps it only
            // for the caller, and INVALID_APP_KEY only for the lifecycle.
            ErrorKind.PRECONDITION_FAILED -> VerifyFailureCode.PRECONDITION_FAILED
            else -> VerifyFailureCode.VERIFICATION_FAILED
        }
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "Session verification failed: ${verificationError.message}",
                    Verbose.LogLevel.ERROR,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[SESSION_VERIFY_FAILED] FailureReason=$sdkFailureReason " +
                            "Exception=${verificationError.exception?.javaClass?.simpleName}",
                    Verbose.LogLevel.WARNING,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The lifecycle is told before the listener is scheduled. An INVALID_APP_KEY code here
        // leaves the state that checkPreconditions later reads as a killed key.
        lifecycleManager.verificationFailed(
            localSessionId,
            verifyFailureReason,
            verificationError.message
        )

        try {
            sessionEventListener?.let { listener ->
                val reasonName = verificationError.reason.name
                // reasonName is computed before launching. The SendEventCoroutine instance is
                // created and invoked inside the coroutine, and is not awaited.
                asyncScope.launch {
                    SendEventCoroutine(listener, appKey, reasonName, verificationError)()
                }

            }
        } catch (e: Throwable) {
            // Catch any error during listener invocation to prevent crashes
        }

        // The caller gets the mapped reason together with the original message and exception from
        // the error.
        return ReasonedFailure(
            reason = sdkFailureReason,
            message = verificationError.message,
            exception = verificationError.exception,
            trigger = trigger
        )
    }

    /**
     * Handles exceptions that occur during session verification.
     * Marks the session as failed in lifecycle and returns a failed result.
     *
     * @param trigger The session trigger
     * @param localSessionId The local session ID
     * @param exception The exception that occurred
     * @return Failed result with exception details
     */
    private suspend fun handleVerificationException(
        trigger: Trigger,
        localSessionId: String,
        exception: Exception
    ): PreconditionResult {
        // Mark as failed in lifecycle manager
        lifecycleManager.verificationFailed(
            localSessionId = localSessionId,
            failureCode = VerifyFailureCode.VERIFICATION_FAILED,
            message = exception.message
        )

        // Unlike handleVerificationFailure, a thrown exception sends no listener event. Only the
        // lifecycle is told.
        return ReasonedFailure(
            reason = FailureReason.UNKNOWN,
            message = "Unexpected error: ${exception.message}",
            exception = exception,
            trigger = trigger
        )
    }

    // Save appKey to storage
    private fun saveAppKeyToStorage(appKey: String) {
        try {
            // Loads the stored list, appends the key if absent, and writes the whole list back
            // joined with commas. For example, stored [k1] with key k2 writes "k1,k2", and key k1
            // rewrites "k1" unchanged.
            val savedKeysArray = StoredListLoader.load()

            // Add appKey if not already present
            if (!savedKeysArray.contains(appKey)) {
                savedKeysArray.add(appKey)
            }
            AppKeyPersister.save(TextUtils.join(",", savedKeysArray))
        } catch (e: Exception) {
            // Report error but don't fail the session
            val report = SdkEventLogger().event("AppKeyStorage::saveAppKey()")
            // Any failure while loading or saving is reported as an event with the exception
            // message and then swallowed. The session start continues.
            report.put("reason", e.message)
            report.send(1)
        }
    }

     /**
      * Records sessionId with the ALREADY_IN_BACKGROUND code through cancelStateManager's
      * preferences. A null id does nothing, and a missing manager only logs a warning.
      */
     private fun cancelOrphanedSession(sessionId: String?) {
         if (sessionId != null) {
             if (cancelStateManager != null) {
                 cancelStateManager.preferenceHelper.addCancelSessionId(sessionId, CancelReason.ALREADY_IN_BACKGROUND.code)

                 if (Verbose.verboseEnabled) {
                     try {
                         Verbose.logInternal(
                             "[VERIFY_CANCEL_ORPHANED] Enqueued backend cancel for orphaned session. " +
                                     "SessionId=$sessionId Reason=ALREADY_IN_BACKGROUND",
                             Verbose.LogLevel.INFO,
                             Verbose.LogTag.VERIFY
                         )
                     } catch (e: Exception) {
                         e.printStackTrace()
                     }
                 }
             } else {
                 if (Verbose.verboseEnabled) {
                     try {
                         Verbose.logInternal(
                             "[VERIFY_CANCEL_ORPHANED] Cannot cancel orphaned session - CancelStateManager not available. " +
                                     "SessionId=$sessionId",
                             Verbose.LogLevel.WARNING,
                             Verbose.LogTag.VERIFY
                         )
                     } catch (e: Exception) {
                         e.printStackTrace()
                     }
                 }
             }
         }
     }

    /**
     * Runs inside stateMutex from requestSessionStart. The checks run in order: manual-stop flag,
     * opt-out preference, multi-session status for NoopSink, killed app key. The first failing
     * check returns its result, and null means every check passed.
     */
    private fun checkPreconditions(trigger: Trigger): PreconditionResult? {
        val triggerName = when (trigger) {
            is ManualTagRequest -> "Manual"
            is IdleState -> "NewSession"
            is NoopSink -> "ForegroundResume"
            is InternalValidationRequest -> "Internal(validateAndStartVerification)"
            else -> trigger.toString()
        }

        // ===== MANUAL STOP CHECK (SKIP FOR EXPLICIT NEW SESSION ONLY) =====
        val isStoppedManually = sessionRepository.recording
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[PRECONDITION_CHECK_STOPPED] Trigger=$triggerName IsStoppedManually=$isStoppedManually",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // When the flag is set, only IdleState gets through. Manual, ForegroundResume and
        // Validation are skipped as MANUALLY_STOPPED.
        if (isStoppedManually) {
            // Skip only for NewSession trigger
            // For Manual, ForegroundResume, and Internal(validateAndStartVerification) - still check
            if (trigger is IdleState) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[PRECONDITION_BYPASS_STOPPED] Trigger=$triggerName " +
                                    "Reason=EXPLICIT_NEW_SESSION Result=CONTINUE",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Don't return - let it continue for explicit new session
            } else {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[PRECONDITION_FAILED_STOPPED] Trigger=$triggerName " +
                                    "Reason=MANUALLY_STOPPED Result=SKIPPED",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // A manually stopped SDK is a skip, not a failure. No context is attached.
                return PreconditionSkipped(
                    reason = SkipReason.MANUALLY_STOPPED,
                    message = "SDK has been manually stopped",
                    trigger = trigger,
                    sessionContext = null
                )
            }
        }
        // ===== END MANUAL STOP CHECK =====

        // ===== OPT OUT CHECK =====
        val sharedPrefs = appContext?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
        // Reads the opt_out boolean from the named private preferences file. A missing key or a
        // null preferences object counts as not opted out.
        val hasOptedOut = sharedPrefs?.getBoolean("opt_out", false) ?: false

        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[PRECONDITION_CHECK_OPTOUT] Trigger=$triggerName HasOptedOut=$hasOptedOut",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (hasOptedOut) {
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "User has opted out of tracking",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Opting out is reported as a failure, USER_OPTED_OUT, where the other checks return
            // skips.
            return ReasonedFailure(
                reason = FailureReason.USER_OPTED_OUT,
                message = "User has opted out",
                exception = null,
                trigger = trigger
            )
        }
        // ===== END OPT OUT CHECK =====

        // ===== MULTI SESSION CHECK =====
        if (trigger is NoopSink) {
            // Only NoopSink, logged as ForegroundResume, faces this check. A null config gives
            // null, which is not ENABLED, so that start is skipped.
            val multiSessionRecord = uxConfigRepository.config?.multiSessionRecordStatus

            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[PRECONDITION_CHECK_MULTISESSION] Trigger=$triggerName " +
                                "MultiSessionStatus=$multiSessionRecord",
                        Verbose.LogLevel.INFO,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (multiSessionRecord != UXConfig.MultiSessionRecordStatus.ENABLED) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[PRECONDITION_FAILED_MULTISESSION] Trigger=$triggerName " +
                                    "MultiSessionStatus=$multiSessionRecord " +
                                    "Reason=MULTI_SESSION_DISABLED Result=SKIPPED",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.SESSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return PreconditionSkipped(
                    reason = SkipReason.MULTI_SESSION_DISABLED,
                    message = "Multi-session recording is disabled",
                    trigger = trigger,
                    sessionContext = null
                )
            }
        }
        // ===== END MULTI SESSION CHECK =====

        // ===== CHECK IF APPKEY WAS KILLED =====
        val currentState = lifecycleManager.stateFlow.value
        // Only a FailedState with code INVALID_APP_KEY blocks the start. A FailedState with any
        // other code passes, so a start can follow an ordinary verification failure.
        val isKilled = currentState is FailedState &&
                currentState.reason == VerifyFailureCode.INVALID_APP_KEY

        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[PRECONDITION_CHECK_APPKEY] Trigger=$triggerName " +
                            "LifecycleState=$currentState IsAppKeyKilled=$isKilled",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (isKilled) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[PRECONDITION_FAILED_APPKEY] Trigger=$triggerName " +
                                "Reason=APP_KEY_KILLED Result=SKIPPED",
                        Verbose.LogLevel.WARNING,
                        Verbose.LogTag.SESSION
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return PreconditionSkipped(
                reason = SkipReason.APP_KEY_KILLED,
                message = "App key is killed",
                trigger = trigger,
                sessionContext = null
            )
        }
        // ===== END APPKEY KILLED CHECK =====

        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[PRECONDITION_PASSED] Trigger=$triggerName AllChecksPass=true",
                    Verbose.LogLevel.INFO,
                    Verbose.LogTag.SESSION
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Every check passed. requestSessionStart goes on to resolve the app key.
        return null
    }

    /**
     * The result of the locked stage. Immediate carries a final answer for beginSession, and
     * RunVerification carries the hand-off into resumeQueuedSession.
     */
    private sealed class SessionStartRequestResult {
        data class Immediate(
            val result: PreconditionResult
        ) : SessionStartRequestResult()

        /**
         * queued true always comes with a null verificationContext. localSessionId is the id
         * already registered through startSession2.
         */
        data class RunVerification(
            val trigger: Trigger,
            val triggerName: String,
            val appKey: String,
            val verificationContext: VerificationContext?,
            val localSessionId: String,
            val queued: Boolean
        ) : SessionStartRequestResult()
    }
}
