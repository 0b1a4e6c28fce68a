/*
 * Coordinates the upload life cycle of recorded sessions. Processing results, offline creation,
 * cancellation, deferrals and upload outcomes arrive here and update one shared SessionRegistry.
 * The async entry points post their work to a single-threaded scheduled executor, so those updates
 * run one at a time in submission order. Methods called directly, such as discardSession or stop,
 * run on the caller's thread. The constructor wires the registry into an upload scheduler, a
 * cleaner, an uploader and a batch uploader, which reports back on the same executor. A failed
 * upload is rescheduled until its retry count reaches ten, and then the session is made terminal.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import app.session.FileNameProvider
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class UploadManager {

    companion object {
        private val instance = AtomicReference<UploadManager?>()
        /**
         * Lazy singleton without locking. If two threads race, both may construct an
         * UploadManager, but compareAndSet stores only one of them. The thread that loses returns
         * the stored instance.
         */
        fun getInstance(): UploadManager {
            instance.get()?.let { return it }
            val created = UploadManager()
            return if (instance.compareAndSet(null, created)) created else instance.get()!!
        }

        /**
         * Removes a session from the persisted cancelled-sessions map and writes the map back only
         * when the key was present. Exceptions from the registry lookup, the load or the save are
         * caught and do not reach the caller.
         */
        fun removeSessionRecord(sessionId: String) {
            var registry: CancelRegistry?
            try {
                registry = ServiceContainer.getInstance().getCancelRegistry()
            } catch (e: Exception) {
                registry = null
            }

            if (registry == null) return

            try {
                val cancelled = registry.loadCancelledSessions()
                if (cancelled.remove(sessionId) != null) {
                    registry.saveCancelledSessions(cancelled)
                }
            } catch (e: Exception) {
            }
        }
    }

    private val stopped = AtomicBoolean(false)
    val store = SessionRegistry()
    /**
     * The single thread that runs every async entry point in order; it is also passed to the batch
     * uploader as its callback executor.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val uploadTimer: UploadScheduler
    private val sessionRecovery: SessionUploadCleaner
    private val uploader: SessionUploader
    private val coordinator: BatchSessionUploader
    /**
     * One hour, or 3,600,000 ms, handed to UploadScheduler through a lambda that reads it on each
     * call.
     */
    private val sessionTtlMs: Long = TimeUnit.HOURS.toMillis(1)

    constructor() {
        val uploadExecutor = Executors.newSingleThreadExecutor()
        val discoveryService = FileInfoManager(store)
        val cleanupService = DebugLogSupport
        uploadTimer = UploadScheduler(store) { sessionTtlMs }
        sessionRecovery = SessionUploadCleaner(store, cleanupService)
        uploader = SessionUploader(
            sessionStore = store,
            sessionPolicy = sessionRecovery,
            uploadQueue = uploadTimer,
            legacySessions = discoveryService,
            revalidateCallback = { triggerUpload() }
        )
        coordinator = BatchSessionUploader(
            sessionStore = store,
            sessionRepository = uploader,
            uploadService = uploadTimer,
            offlineStore = sessionRecovery,
            executor = uploadExecutor,
            callbackExecutor = scheduler
        )
    }

    fun onDataProcessed(result: DataProcessingResult) =
        scheduler.execute { onDataProcessingComplete(result) }

    fun createOfflineSession(filePath: File, localSessionId: String) {
        scheduler.execute { saveOfflineSession(localSessionId, filePath) }
    }

    /**
     * Runs on the caller's thread, and is also called from the video path on the scheduler. It
     * makes sure a state exists. If retry was allowed, it clears retryAllowed and nextAttemptAtMs
     * and persists the state through ManifestStore. In every case it then hands the session to the
     * upload timer.
     */
    fun discardSession(sessionId: String) {
        var state = store.findSession(sessionId)
        if (state == null) {
            store.getOrCreateSession(sessionId)
            state = store.findSession(sessionId)
        }

        if (state?.retryAllowed == true) {
            store.findSession(sessionId)?.apply {
                retryAllowed = false
                nextAttemptAtMs = 0L
            }?.also { ManifestStore.saveManifest(it) }
        }

        store.findSession(sessionId)?.let { uploadTimer.handleSessionUpload(it) }
    }

    fun cancelSession(sessionId: String, sessionVersion: Int) {
        scheduler.execute { cancelSessionNow(sessionId, sessionVersion) }
    }

    fun onSessionTerminal(sessionId: String, reason: String) {
        scheduler.execute {
            // Falls back to state loaded from storage, so a session no longer held in memory can
            // still be made terminal. When neither source has it, only the registry entry is
            // removed.
            val existing = store.findSession(sessionId) ?: sessionRecovery.loadSession(sessionId)
            if (existing == null) {
                store.removeSession(sessionId)
                Verbose.debugW(
                    { "[UPLOAD-FLOW] Session $sessionId reported terminal ($reason) but no state or storage remains" },
                    Verbose.LogTag.SESSION_UPLOAD
                )
                return@execute
            }
            markTerminal(sessionId, existing, reason)
        }
    }

    fun triggerUpload() {
        scheduler.execute(coordinator::uploadPendingBatch)
    }

    fun resumeUploads() {
        scheduler.execute { coordinator.purgeOfflineSessions(true) }
    }

    fun requestStop() = scheduler.execute(::stop)

    /**
     * stop and triggerUpload run in one task; triggerUpload only queues the batch pass as a
     * further task behind this one.
     */
    fun restart() {
        scheduler.execute {
            stop()
            triggerUpload()
        }
    }

    fun reset() {
        scheduler.execute {
            store.clear()
            stop()
        }
    }

    fun enqueueVideoProcessing(video: VideoData) {
        scheduler.execute { onVideoProcessingComplete(video) }
    }

    fun deferUploadAsync(sessionId: String, reason: String, userTriggered: Boolean) =
        scheduler.execute { deferUpload(sessionId, reason, userTriggered) }

    fun onUploadResultAsync(success: Boolean, sessionId: String, wasUserTriggered: Boolean, authFailed: Boolean, errorMessage: String?) =
        scheduler.execute { onUploadResult(success, sessionId, wasUserTriggered, authFailed, errorMessage) }

    fun saveOfflineSession(sessionId: String, sessionDir: File) {
        try {
            // Stamped with the current wall-clock time. A failure is logged, not thrown, because
            // this runs as a scheduler task.
            store.createOfflineState(sessionId, sessionDir, System.currentTimeMillis())
            Verbose.debugI(
                { "[OFFLINE-SESSION] Created offline session state: $sessionId" },
                Verbose.LogTag.SESSION_UPLOAD
            )
        } catch (e: Exception) {
            Verbose.debugE(
                { "[OFFLINE-SESSION] Failed to create offline session state: $sessionId$e" },
                Verbose.LogTag.SESSION_UPLOAD
            )
        }
    }

    fun onDataProcessingComplete(result: DataProcessingResult) {
        try {
            val sessionId = result.localSessionId
            val state = store.getOrCreateSession(sessionId)
            result.sessionFile?.let { state.setSessionFile(it) }
            result.backendSessionId?.let { state.backendSessionId = it }

            val dataFile = result.dataFile
            // Only a present, non-empty data file is attached. A missing or zero-length file leads
            // to deleting the session's files and removing its registry entry.
            if (dataFile != null && dataFile.exists() && dataFile.length() > 0) {
                attachDataFile(sessionId, dataFile, result.encrypted)
                val updated = store.findSession(sessionId)
                // Reads the state again after attaching. A session with uploadInProgress set, plus
                // either uploadFinished or no retry allowed, starts a batch pass at once.
                if (updated != null && updated.uploadInProgress && (updated.uploadFinished || !updated.retryAllowed)) {
                    triggerUpload()
                }
            } else {
                if (dataFile != null && dataFile.exists()) dataFile.delete()
                sessionRecovery.deleteSessionFiles(state)
                store.removeSession(sessionId)
            }
        } catch (e: Exception) {
            Verbose.debugE(
                { "${e.message}[UPLOAD-FLOW] Error handling data processing complete for session" },
                Verbose.LogTag.SESSION_UPLOAD
            )
        }
    }

    fun onVideoProcessingComplete(result: VideoData) {
        try {
            val sessionId = result.localSessionId
            if (sessionId.isNullOrEmpty()) {
                Verbose.debugE(
                    { "[UPLOAD-FLOW] BUG: onVideoProcessingComplete called with null/empty localSessionId" },
                    Verbose.LogTag.SESSION_UPLOAD
                )
                return
            }

            val state = store.getOrCreateSession(sessionId)
            result.sessionFolder?.let { state.setSessionFile(it) }
            result.backendSessionId?.let { state.backendSessionId = it }

            var isEncrypted = result.encrypted
            val videoFile = result.file
            if (videoFile != null && videoFile.exists() && videoFile.length() > 0) {
                // The .zip extension is treated as the real encryption state and overrides the
                // result's flag in either direction. For example, encrypted=true with clip.mp4
                // becomes false.
                val isActuallyEncrypted = videoFile.name.endsWith(".zip")
                if (isEncrypted && !isActuallyEncrypted) {
                    Verbose.debugE(
                        { "[UPLOAD-FLOW] BUG: isEncrypted=true but file is ${videoFile.name} for session $sessionId. Correcting to isEncrypted=false." },
                        Verbose.LogTag.SESSION_UPLOAD
                    )
                    isEncrypted = false
                } else if (!isEncrypted && isActuallyEncrypted) {
                    Verbose.debugE(
                        { "[UPLOAD-FLOW] BUG: isEncrypted=false but file is ${videoFile.name} for session $sessionId. Correcting to isEncrypted=true." },
                        Verbose.LogTag.SESSION_UPLOAD
                    )
                    isEncrypted = true
                }

                attachVideoFile(sessionId, videoFile, isEncrypted)
            } else {
                if (videoFile != null && videoFile.exists()) videoFile.delete()
                // Unlike the data path, a missing or empty video does not remove the session;
                // discardSession keeps its state and only clears the retry fields.
                discardSession(sessionId)
            }

            val updated = store.findSession(sessionId)
            if (updated != null && updated.uploadInProgress && (updated.uploadFinished || !updated.retryAllowed)) {
                triggerUpload()
            }
        } catch (e: Exception) {
            Verbose.debugE(
                { "${e.message}[UPLOAD-FLOW] Error handling video processing complete for session" },
                Verbose.LogTag.SESSION_UPLOAD
            )
        }
    }

    fun stop() {
        // Only the first call ever clears the store, so later calls such as restart's leave it as
        // it is. Every call still asks the uploader to upload pending sessions.
        if (stopped.compareAndSet(false, true)) {
            store.clear()
        }
        uploader.uploadPendingSessions()
    }

    fun deferUpload(sessionId: String, reason: String, userTriggered: Boolean) {
        val session = store.findSession(sessionId) ?: return
        Verbose.debugD(
            { "[UPLOAD-FLOW] Session $sessionId upload deferred (not counted as failure): $reason" },
            Verbose.LogTag.SESSION_UPLOAD
        )
        // userTriggered can only set failed, never clear it. The delay is 5 × 60 × 1000 − 3000 =
        // 297,000 ms, just under five minutes.
        session.failed = userTriggered || session.failed
        uploadTimer.scheduleDelayedUpload(session, 5 * 60 * 1000L - 3000)
    }

    fun onUploadResult(success: Boolean, sessionId: String, wasUserTriggered: Boolean, authFailed: Boolean, errorMessage: String?) {
        // On success, the retry count, next-attempt time and stored message are cleared and the
        // state becomes COMPLETED. Only then is the session passed to cleanupCompletedSession.
        if (success) {
            store.findSession(sessionId)?.let {
                it.failed = wasUserTriggered || it.failed
                it.cancelled = authFailed || it.cancelled
                it.sessionKey = null
                it.retryCount = 0
                it.nextAttemptAtMs = 0L
                ManifestStore.updateMessage(sessionId, null)
                store.updateState(sessionId, ScheduleState.COMPLETED)
            }
            store.findSession(sessionId)?.let(sessionRecovery::cleanupCompletedSession)
            return
        }

        // The delay comes from the session's scheduleNextAttempt. If the session is not in the
        // store, the fixed 297,000 ms is used, but the lookup below then returns before it is
        // applied.
        val nextDelayMs = store.findSession(sessionId)?.let { existing ->
            existing.sessionKey = errorMessage
            ManifestStore.updateMessage(sessionId, errorMessage)
            val delay = existing.scheduleNextAttempt()
            store.updateState(sessionId, ScheduleState.FAILED)
            delay
        } ?: (5 * 60 * 1000L - 3000)

        val session = store.findSession(sessionId) ?: return
        // At ten or more failures the session is made terminal instead of rescheduled. For
        // example, a retryCount of 9 is scheduled again, while 10 is given up.
        if (session.retryCount >= 10) {
            markTerminal(sessionId, session, "Upload failed ${session.retryCount} times, giving up. Last error: $errorMessage")
        } else {
            uploadTimer.scheduleDelayedUpload(session, nextDelayMs)
        }
    }

    fun cancelSessionNow(sessionId: String, sessionVersion: Int) {
        // Removes the entry from the sessions map first. If it was in memory, its files are
        // deleted. Otherwise state is loaded from storage so that files of a session no longer
        // held in memory can still be deleted.
        val existing = store.sessions.remove(sessionId)
        if (existing != null) {
            sessionRecovery.deleteSessionFiles(existing)
            store.removeSession(sessionId)
            removeSessionRecord(sessionId)
        } else {
            sessionRecovery.loadSession(sessionId)?.let { loadedState ->
                sessionRecovery.deleteSessionFiles(loadedState)
                store.removeSession(sessionId)
                removeSessionRecord(sessionId)
                Verbose.debugD(
                    { "Session cancelled (recovered state): $sessionId, reason: $sessionVersion" },
                    Verbose.LogTag.SESSION_UPLOAD
                )
            }
        }
    }

    fun attachDataFile(sessionId: String, file: File, encrypted: Boolean) {
        if (!file.exists() || file.length() <= 0) {
            return
        }
        val state = store.findSession(sessionId)
        // The data file is replaced outright when there is no state, no data is ready yet, or
        // the current data file (sessionDir) is excluded. Otherwise it is replaced only when the
        // file differs or retryAllowed differs from encrypted.
        if (state == null || !state.uploadInProgress || FileNameProvider.hasData(state.sessionDir)) {
            store.setDataFile(sessionId, file, encrypted)
        } else {
            val stableChanged = isDifferentFile(state.sessionDir, file)
            if (stableChanged || state.retryAllowed != encrypted) {
                store.setDataFile(sessionId, file, encrypted)
            }
        }
        // The upload timer is told about the session after every attach, whether or not the file
        // was replaced.
        store.findSession(sessionId)?.let { uploadTimer.handleSessionUpload(it) }
    }

    fun attachVideoFile(sessionId: String, file: File?, encrypted: Boolean) {
        if (file == null || !file.exists() || file.length() <= 0) {
            return
        }

        val state = store.findSession(sessionId)
        // The video file is replaced outright when there is no state, no video is ready yet, or
        // the current video file (zipFile) is excluded. Otherwise it is replaced only when the file
        // or the encryption flag changed.
        if (state == null || !state.uploadFinished || FileNameProvider.hasData(state.zipFile)) {
            store.setVideoFile(sessionId, file, encrypted)
        } else {
            val isDifferent = isDifferentFile(state.zipFile, file)
            val encryptionChanged = state.sessionClosed != encrypted
            if (isDifferent || encryptionChanged) {
                store.setVideoFile(sessionId, file, encrypted)
            }
        }
        store.findSession(sessionId)?.let { uploadTimer.handleSessionUpload(it) }
    }

    private fun isDifferentFile(existingFile: File?, newFile: File?): Boolean {
        // With an existing file, the new file counts as different only when it is neither equal
        // nor at the same absolute path. For example, two File objects for /s/a.zip count as the
        // same. With no existing file, any non-null new file counts as different.
        return existingFile?.let { it != newFile && it.absolutePath != newFile?.absolutePath } ?: (existingFile !== newFile)
    }

    /**
     * Records the reason as "Terminal: …" both on the in-memory state and through ManifestStore.
     * It then deletes the files of the session object passed in and removes the registry entry.
     */
    fun markTerminal(sessionId: String, session: UploadSession, reason: String) {
        Verbose.debugW(
            { "[UPLOAD-FLOW] Session $sessionId cannot be uploaded: $reason - cleaning up" },
            Verbose.LogTag.SESSION_UPLOAD
        )

        val message = "Terminal: $reason"
        store.findSession(sessionId)?.sessionKey = message
        ManifestStore.updateMessage(sessionId, message)

        sessionRecovery.deleteSessionFiles(session)
        store.removeSession(sessionId)
    }
}
