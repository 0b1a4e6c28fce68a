/*
 * Asks the verification backend again for a session id for one upload session. The session's
 * current backend id is wrapped into a reverification context by the context builder. The request
 * then goes through the verification repository on the IO dispatcher. A success yields the id from
 * the returned settings. An offline device, an error result or a thrown exception all yield null,
 * and cancellation is passed on.
 */
package app.session

import android.content.Context
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.network.NetworkUtils

internal class SessionReverifier(
    private val context: Context,
    private val verificationService: VerificationRepository2,
    private val contextBuilder: ContextBuilder
) {
    /**
     * Returns the backend id from a successful verification. It returns null when there is no
     * connectivity, when the result is a failure, or when any exception but cancellation is thrown.
     */
    suspend fun reverify(appKey: String, session: UploadSession): String? {
        return try {
            // Connectivity is checked first, so when offline no context is built and no request is
            // sent.
            if (!NetworkUtils.isConnected(context, true)) {
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "Network not available for session ${session.localSessionId}",
                            Verbose.LogLevel.WARNING,
                            Verbose.LogTag.DEFAULT
                        )
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
                return null
            }

            val backendSessionId = session.backendSessionId

            val sessionInfo = SessionInfo(backendSessionId)

            val verificationContext = contextBuilder.buildReverificationContext(sessionInfo)

            // The verification request runs off the caller's thread
            val result = withContext(Dispatchers.IO) {
                verificationService.verificationSettingsForContext(verificationContext, appKey)
            }

            // when is used as the value of the try, so the last expression in each branch becomes
            // the function's result.
            when (result) {
                is VerificationSuccess -> {
                    // The id is returned as given, even if it matches the backend id that was
                    // sent.
                    val newId = result.settings.sessionId
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "Re-verification succeeded for session ${session.localSessionId}, backend ID: $newId",
                                Verbose.LogLevel.DEBUG,
                                Verbose.LogTag.DEFAULT
                            )
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }
                    }
                    newId
                }
                is VerificationError -> {
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "Re-verification failed for session ${session.localSessionId}: ${result.message}",
                                Verbose.LogLevel.WARNING,
                                Verbose.LogTag.DEFAULT
                            )
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }
                    }
                    null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "$e: Verification request failed for session ${session.localSessionId}",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    )
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
            // A network or parsing failure inside the request therefore looks the same to callers
            // as a VerificationError: both return null.
            null
        }
    }
}
