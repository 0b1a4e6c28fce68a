/*
 * Decides whether a session start should go ahead and, if so, which trigger to hand to the owner's
 * requestSessionStart. It reads the opt-out preference and the lifecycle state, and blocks the
 * start when any precondition fails. It then checks the configured app key, clears the event
 * buffer and picks the trigger. Any exception along the way is logged and turned into a
 * PRECONDITION_FAILED session failure.
 */
package app.session

import android.content.Context
import android.util.Log
import com.uxcam.datamodel.UXConfig
import com.uxcam.screenaction.log.Verbose
import org.json.JSONArray

/**
 * forceStart makes a start required whatever the status is, and it also takes priority over status
 * when the trigger is chosen.
 */
internal class StartSessionJob(
    private val status: UXConfig.MultiSessionRecordStatus,
    private val forceStart: Boolean,
    private val owner: SessionStarter
) {

    suspend fun run() {
        try {
            // ── 2. MULTI-SESSION HANDLING ─────────────────────────────────
            var isStartRequired =
                (status == UXConfig.MultiSessionRecordStatus.ENABLED) || (status == UXConfig.MultiSessionRecordStatus.DISABLED_BUT_NOT_STARTED) || forceStart

            // ── 3. READ STATE BOOLEANS ────────────────────────────────────
            val optedOut =
                owner.context?.getSharedPreferences(
                    "UXCamPreferences", android.content.Context.MODE_PRIVATE)?.getBoolean("opt_out", false)
                    ?: false

            // Opt-out is read from private shared preferences and counts as false when the owner
            // has no context or the key is absent. Here it is only logged, and the gate below
            // blocks the start on it.
            if (optedOut) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(" : Opt out status TRUE", Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
                    } catch (logFailure: Exception) {
                        logFailure.printStackTrace()
                    }
                }
            }

            val lifecycleState = owner.lifecycleManager.state.value
            // Only a FailedState whose reason is VERIFICATION_FAILED fails this check; other
            // failure reasons still allow a start.
            val isOldDeviceCheckPassed =
                !(lifecycleState is FailedState && lifecycleState.reason == VerifyFailureCode.VERIFICATION_FAILED)

            // ── 4. PRECONDITION GATE ──────────────────────────────────────
            if (optedOut ||
                owner.lifecycleManager.state.value is RunningState ||
                !isOldDeviceCheckPassed ||
                !isStartRequired
            ) {
                // Nothing is started; only flag the skipped start when it was not required
                if (!isStartRequired) {
                    // For example, a status other than ENABLED or DISABLED_BUT_NOT_STARTED with
                    // forceStart false sets startSkipped even when the user has also opted out.
                    owner.sessionRepository.startSkipped = true
                }

            }else{
                // ── 5. APP KEY CHECK ──────────────────────────────────────────
                val appKey = owner.uxConfigRepository.config.appKey
                // Null and whitespace-only keys both fail here, so the session is marked failed
                // instead of started and nothing is requested.
                if (appKey.isNullOrBlank()) {
                    Log.e(
                        Verbose.LogTag.SESSION.tag,
                        "UXCam app key is missing or blank; session was not started. " +
                                "Pass a valid app key to UXCam.startWithConfiguration()."
                    )
                    owner.lifecycleManager.failSession(
                        VerifyFailureCode.PRECONDITION_FAILED,
                        "Start preconditions failed"
                    )
                }else{
                    // The event buffer is reset to an empty array before any start is requested,
                    // so events buffered earlier are dropped.
                    ServiceContainer.getInstance().eventBuffer.items = JSONArray()
                    // Example: status ENABLED with forceStart true takes this branch and uses a
                    // ManualTagRequest built from the current config, not NoopSink.
                    if (forceStart) {
                         owner.requestSessionStart(
                            trigger = ManualTagRequest(owner.uxConfigRepository.config, null, null),
                            useEnviromentConfig = false
                        )
                        return
                    } else if (status==UXConfig.MultiSessionRecordStatus.ENABLED) {
                         // ENABLED uses NoopSink; the remaining required case,
                         // DISABLED_BUT_NOT_STARTED, uses InternalValidationRequest.
                         owner.requestSessionStart(
                            trigger = NoopSink,
                            useEnviromentConfig = false
                        )
                        return
                    } else {
                         owner.requestSessionStart(
                            trigger = InternalValidationRequest(),
                            useEnviromentConfig = false
                        )
                        return
                    }
                }


            }
        } catch (e: Exception) {
            // Failures are logged only when verbose logging is on, but they are always reported to
            // the lifecycle manager with the exception message, which may be null.
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        owner.logTag + " Exception while starting UXCam :" + e.message,
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (logFailure: Exception) {
                    logFailure.printStackTrace()
                }
            }
            owner.lifecycleManager.failSession(
                VerifyFailureCode.PRECONDITION_FAILED,
                e.message
            )
            e.printStackTrace()
        }
    }
}
