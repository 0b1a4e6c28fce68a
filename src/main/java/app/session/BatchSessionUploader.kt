/*
 * Uploads all pending sessions in one pass, newest first. Sessions that already have a backend
 * session id go straight to the upload scheduler on the calling thread. The rest are re-verified
 * together on executor, and those that get an id are uploaded from callbackExecutor. The
 * uploadInProgress flag spans this whole chain, so a new batch is refused until the last step
 * clears it. A separate purge path deletes pending sessions other than the current one.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import app.session.BackendSessionStore
import java.util.Collections
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Uploads all pending sessions:
 * - Group A: have backendSessionId → upload immediately
 * - Group B: missing backendSessionId → single batch re-verify, then upload
 *
 * Re-verification runs on [executor]; uploads of re-verified sessions are dispatched on [callbackExecutor].
 */
internal class BatchSessionUploader(
    private val sessionStore: SessionRegistry,
    private val sessionRepository: SessionUploader,
    private val uploadService: UploadScheduler,
    private val offlineStore: SessionUploadCleaner,
    private val executor: ExecutorService,
    callbackExecutor: ScheduledExecutorService
) {

    private val callbackExecutor: Executor = callbackExecutor

    /**
     * Set from the first check in uploadPendingBatch until the synchronous part ends or, once
     * re-verification starts, until the background chain clears it.
     */
    private val uploadInProgress = AtomicBoolean(false)

    fun uploadPendingBatch() {
        // Only one caller wins the false-to-true swap; an overlapping call is dropped, not queued,
        // so its sessions wait for a later call.
        if (!uploadInProgress.compareAndSet(false, true)) {
            Verbose.debugW({ "[BATCH-UPLOAD] Batch upload already in progress, skipping duplicate request" }, Verbose.LogTag.SESSION_UPLOAD
            )
            return
        }

        var reverificationInFlight = false
        try {
            Verbose.debugI({ "[BATCH-UPLOAD] Starting batch processing" }, Verbose.LogTag.SESSION_UPLOAD
            )

            val pendingSessions = sessionRepository.loadPendingSessions()
            Verbose.debugI({ "[BATCH-UPLOAD] Loaded ${pendingSessions.size} pending sessions" }, Verbose.LogTag.SESSION_UPLOAD
            )

            // Newest first, so both the immediate uploads and the re-verification list run in
            // recency order; for example, createdAtMs 200 sorts before 100.
            Collections.sort(pendingSessions) { a, b ->
                compareByRecency(a, b)
            }
            Verbose.debugD({ "[BATCH-UPLOAD] Sorted sessions by recency (most recent first)" }, Verbose.LogTag.SESSION_UPLOAD
            )

            val alreadyVerified = ArrayList<UploadSession>()
            val needsVerification = ArrayList<UploadSession>()
            for (session in pendingSessions) {
                if (session.hasBackendSessionId()) {
                    alreadyVerified.add(session)
                } else if (!session.hasBackendSessionId()) {
                    needsVerification.add(session)
                }
            }

            Verbose.debugI({ "[BATCH-UPLOAD] Ready: ${alreadyVerified.size}, Need verification: ${needsVerification.size}" }, Verbose.LogTag.SESSION_UPLOAD
            )

            Verbose.debugI({ "[BATCH-UPLOAD] Uploading ${alreadyVerified.size} ready sessions" }, Verbose.LogTag.SESSION_UPLOAD
            )
            // Ready sessions are handed over one by one on this thread; an exception here skips
            // the remaining uploads and the re-verification.
            for (session in alreadyVerified) {
                uploadService.handleSessionUpload(session)
            }

            if (needsVerification.isNotEmpty()) {
                // Set before the hand-off so that, if it returns normally, the finally block
                // leaves the flag set for the background task to clear.
                reverificationInFlight = true
                reverifyAndUpload(needsVerification)
            } else {
                Verbose.debugI({ "[BATCH-UPLOAD] Batch processing complete" }, Verbose.LogTag.SESSION_UPLOAD
                )
            }
        } catch (e: Exception) {
            Verbose.debugE({ "$e[BATCH-UPLOAD] Error during batch processing" }, Verbose.LogTag.SESSION_UPLOAD
            )
            // A failed hand-off never started the task, so this method clears the flag.
            reverificationInFlight = false
        } finally {
            // When re-verification is in-flight, reverifyAndUpload owns clearing the flag.
            if (!reverificationInFlight) {
                uploadInProgress.set(false)
            }
        }
    }

    /**
     * Runs re-verification on executor and posts the result step to callbackExecutor, working on
     * its own copy of the list. The flag is then cleared by applyVerificationResults, or by the
     * catch here if a step throws.
     */
    private fun reverifyAndUpload(sessions: ArrayList<UploadSession>) {
        val sessionsCopy: List<UploadSession> = ArrayList(sessions)
        executor.execute {
            try {
                val verifiedIds = reverifyBatch(sessionsCopy)
                callbackExecutor.execute { applyVerificationResults(sessionsCopy, verifiedIds) }
            } catch (e: Throwable) {
                // applyVerificationResults will not run after a throw here, so the flag must be
                // cleared now or every later batch would be skipped; the error is then rethrown to
                // the executor.
                uploadInProgress.set(false)
                throw e
            }
        }
    }

    /**
     * Writes the re-verified ids onto the sessions, then uploads only those that now have a
     * backend id; the others are not uploaded in this batch. The finally always clears the flag,
     * which ends the batch.
     */
    private fun applyVerificationResults(sessions: List<UploadSession>, verifiedIds: Map<String, String>) {
        try {
            applyReverifiedIds(sessions, verifiedIds)
            for (session in sessions) {
                if (session.hasBackendSessionId()) {
                    uploadService.handleSessionUpload(session)
                }
            }
        } catch (e: Exception) {
            Verbose.debugE({ "$e[BATCH-UPLOAD] Error applying re-verification results" }, Verbose.LogTag.SESSION_UPLOAD
            )
        } finally {
            uploadInProgress.set(false)
        }
    }

    /**
     * Deletes the files and registry entry of each pending session except the one whose
     * localSessionId matches SessionKeys.getApiKey(). When dispatchHasRun is true, the backend id
     * is written first. One try wraps the loop, so an exception stops the remaining purges and is
     * only logged.
     */
    fun purgeOfflineSessions(dispatchHasRun: Boolean) {
        try {
            val pendingSessions = sessionRepository.loadPendingSessions()
            val currentSessionId = SessionKeys.getApiKey()
            for (session in pendingSessions) {
                if (SessionKeys.equalsSafe(session.localSessionId, currentSessionId)) {
                    continue
                }
                if (dispatchHasRun) {
                    persistBackendSessionId(session)
                }
                offlineStore.deleteSessionFiles(session)
                sessionStore.removeSession(session.localSessionId)
            }
        } catch (e: Exception) {
            Verbose.debugE({ "$e[OFFLINE-PURGE] Failed to purge pending sessions" }, Verbose.LogTag.SESSION_UPLOAD
            )
        }
    }

    /**
     * For each session mapped to a non-empty id in verifiedIds, stores that id, saves the
     * registry's manifest and logs the update. Sessions that are missing from the map or mapped to
     * an empty string are left untouched.
     */
    private fun applyReverifiedIds(
        sessions: List<UploadSession>,
        verifiedIds: Map<String, String>
    ) {
        for (session in sessions) {
            val verifiedId = verifiedIds[session.localSessionId]
            if (!verifiedId.isNullOrEmpty()) {
                // If transitioning from no backend ID to having one, decrement counter
                val hadNoBackendId = !session.hasBackendSessionId()
                session.backendSessionId = verifiedId
                // The offline count drops only on the change from no backend id to one, so a
                // session that already had an id is not counted twice. A null context or a failing
                // counter write is logged, and the loop goes on.
                if (hadNoBackendId) {
                    val context = BackendSessionStore.getContext()
                    if (context != null) {
                        try {
                            OfflineSessionCounter(SharedPrefsWriter(context))
                                .decrementOfflineSessionCount()
                        } catch (e: Exception) {
                            Verbose.debugW({ "$e[BATCH-UPLOAD] Failed to decrement offline session counter" }, Verbose.LogTag.SESSION_UPLOAD
                            )
                        }
                    } else {
                        Verbose.debugW({ "[BATCH-UPLOAD] Unable to decrement offline counter: context null" }, Verbose.LogTag.SESSION_UPLOAD
                        )
                    }
                }
                val manifest = sessionStore.findSession(session.localSessionId)
                if (manifest != null) ManifestStore.saveManifest(manifest)
                Verbose.debugI({ backendIdMessage(session, verifiedId) }, Verbose.LogTag.SESSION_UPLOAD
                )
            }
        }
    }

    companion object {
        /** Most recent first: [createdAtMs] descending. */
        internal fun compareByRecency(a: UploadSession, b: UploadSession): Int =
            b.createdAtMs.compareTo(a.createdAtMs)

        internal fun backendIdMessage(session: UploadSession, backendId: String): String =
            "[BATCH-UPLOAD] Updated session ${session.localSessionId} with backend ID $backendId"

        internal fun offlinePurgeFailureMessage(e: Exception, session: UploadSession): String =
            "$e[OFFLINE-PURGE] Failed to enqueue cancellation for session ${session.localSessionId}"

        /**
         * Builds the verification dependencies and runs ReverifyBatchJob, returning a map from
         * local session id to backend id. A missing context, a missing key or any exception yields
         * an empty map, so nothing gets uploaded.
         */
        private fun reverifyBatch(
            sessions: List<UploadSession>
        ): Map<String, String> {
            return try {
                val context = BackendSessionStore.getContext()
                    ?: run {
                        Verbose.debugW({ "[BATCH-UPLOAD] Cannot re-verify: no application context" }, Verbose.LogTag.SESSION_UPLOAD
                        )
                        return emptyMap()
                    }
                // Uses the last stored entry as the key; an empty list and an empty last entry
                // both count as no key.
                val apiKey = StoredListLoader.load().lastOrNull()?.takeIf { it.isNotEmpty() }
                    ?: run {
                        Verbose.debugW({ "[BATCH-UPLOAD] Cannot re-verify: no app key" }, Verbose.LogTag.SESSION_UPLOAD
                        )
                        return emptyMap()
                    }

                val storage = ServiceContainer.getInstance().getConfigHolder()
                val envResolver = DefaultEnvironmentProvider()
                val bouncer = ContextBuilder(context, storage, envResolver, FileNameProvider.getRootPath(true), null)
                val repository = VerificationRepository2(
                    context, storage, envResolver,
                    ApiServiceProvider(),
                    DeviceInfoProvider(context, envResolver, storage),
                    ScreenPayloadParser(context),
                    bouncer
                )
                val reverifier = SessionReverifier(context, repository, bouncer)
                // runBlocking holds this executor thread while the job runs on the main
                // dispatcher. Called from the main thread, it would block the very thread the job
                // needs.
                runBlocking(EmptyCoroutineContext) {
                    withContext(Dispatchers.Main) { ReverifyBatchJob(sessions, reverifier, apiKey).run() }
                }
            } catch (e: Exception) {
                Verbose.debugE({ "$e[BATCH-UPLOAD] Batch re-verification failed" }, Verbose.LogTag.SESSION_UPLOAD
                )
                emptyMap()
            }
        }

        /**
         * Writes the backend id into preferences with the value 1. It does nothing when there is
         * no backend id or uxConfig is null, and any exception is logged with
         * offlinePurgeFailureMessage.
         */
        private fun persistBackendSessionId(session: UploadSession) {
            if (!session.hasBackendSessionId()) {
                return
            }
            try {
                if (ServiceContainer.getInstance().getConfigHolder().uxConfig == null) {
                    return
                }
                val backendSessionId = session.backendSessionId
                val context = BackendSessionStore.getContext()
                val preferenceHelper = SharedPrefsWriter(context!!)
                if (backendSessionId != null) {
                    preferenceHelper.putInt(backendSessionId, 1)
                }
            } catch (e: Exception) {
                Verbose.debugW({ offlinePurgeFailureMessage(e, session) }, Verbose.LogTag.SESSION_UPLOAD
                )
            }
        }
    }
}
