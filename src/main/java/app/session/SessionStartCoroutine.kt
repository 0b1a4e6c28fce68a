/*
 * Drives one session start through a verification check, a context phase (initializeSession) and
 * an activity phase run on the main thread. Before each later phase the lifecycle manager is asked
 * whether this session id may still proceed, and the start stops quietly when it may not. The
 * repository's initialized flag is set just before the activity phase. It is cleared again on
 * failure, or on supersession unless a newer session owns the lifecycle state. Phase failures and
 * unexpected exceptions go to reportStartFailure, while cancellation is rethrown so the coroutine
 * stays cancellable.
 */
package app.session

import android.app.Activity
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Session start coroutine.
 * Runs the start in verification, context, and activity phases.
 */
internal suspend fun sessionStartCoroutine(
    activity: Activity?,
    session: SessionContext,
    starter: SessionStarter,
) {
    // True only while the activity phase is in flight, so an exception thrown from
    // awaitActivityPhase makes the catch block clear initialized. An exception thrown after the
    // result branches have already decided the flag leaves it alone.
    var markedActive = false
    try {
        // A false result treats this completion as stale for the session, and only a warning is
        // logged.
        if (starter.lifecycleManager.verificationCompleted(session)) {
            starter.sessionRepository.active = false
            starter.notifyVerificationSuccess()
            // A stop or a newer start can arrive at any point, so the same check is repeated after
            // the context phase before anything is marked active.
            if (!starter.lifecycleManager.shouldProceed2(session.localSessionId)) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SESSION_START] Session ${session.localSessionId} was cancelled before context phase", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return
            }
            // Superseded returns without a report. Only Failed reaches reportStartFailure.
            when (val phaseResult = starter.initializeSession(session)) {
                is InitializationResult.Success -> Unit
                is InitializationResult.Superseded -> return
                is InitializationResult.Failed -> {
                    starter.reportStartFailure(session, phaseResult)
                    return
                }
            }
            if (starter.lifecycleManager.shouldProceed2(session.localSessionId)) {
                // The activity phase always runs on the main thread. This coroutine resumes on its
                // own dispatcher afterwards. The SDK counts as active from here on.
                starter.sessionRepository.initialized.set(true)
                markedActive = true
                val activityPhaseResult = withContext(Dispatchers.Main) {
                    starter.awaitActivityPhase(activity, session)
                }
                // From here the branches below decide the flag, e.g. a superseded start keeps it
                // for a newer session.
                markedActive = false
                // Each branch settles the initialized flag itself: Success keeps it set, Failed
                // clears it, and Superseded clears it only when no newer session holds the state.
                when (activityPhaseResult) {
                    is InitializationResult.Success -> Unit
                    is InitializationResult.Failed -> {
                        starter.sessionRepository.initialized.set(false)
                        starter.reportStartFailure(session, activityPhaseResult)
                    }
                    is InitializationResult.Superseded -> {
                        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "[SESSION_START] Activity phase did not reach running for ${session.localSessionId}; likely superseded by stop/cancel",
                                    Verbose.LogLevel.WARNING,
                                    Verbose.LogTag.DEFAULT
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        val currentState = starter.lifecycleManager.state.value.name
                        // A newer session owns the state only when the state holds a non-empty id
                        // other than this one. A null, empty or matching id clears initialized.
                        val newerSessionOwnsState = !currentState.isNullOrEmpty() && currentState != session.localSessionId
                        // For example, with this session "s1", a state named "s2" keeps
                        // initialized true for that session, while "s1", "" or null clears it.
                        if (!newerSessionOwnsState) {
                            starter.sessionRepository.initialized.set(false)
                        } else if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal("[SESSION_START] Preserving sdkActive because session ${session.localSessionId} was superseded by $currentState", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // Runs in every superseded outcome, whether the flag was kept or cleared.
                        starter.lifecycleManager.failStuckServiceStarting(session.localSessionId)
                    }
                }
            } else {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[SESSION_START] Session ${session.localSessionId} was cancelled after context phase", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } else if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal("[SESSION_START] Ignoring stale verification completion for ${session.localSessionId}", Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    } catch (e: CancellationException) {
        // Caught before the generic handler so a cancelled start is neither reported as a failure
        // nor allowed to clear the initialized flag.
        throw e
    } catch (e: Exception) {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal("Failed to initialize session: ${e.message}", Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT)
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
        // The flag is cleared only if this start set it and the activity phase was still in
        // flight, so a value owned by another session is not overwritten.
        if (markedActive) {
            starter.sessionRepository.initialized.set(false)
        }
        // An exception with a null message is reported with the default text instead.
        starter.reportStartFailure(
            session,
            InitializationResult.Failed(e.message ?: "Session initialization failed", e)
        )
    }
}
