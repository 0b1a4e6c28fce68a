/*
 * Recovers locally stored sessions, brings their records in line with the files on disk, and
 * either hands them to the upload queue or returns them to the caller. Both public entry points
 * first repair folders that have a recovery journal, then add records for folders that have
 * artifacts but no record, and then turn each record into an UploadSession and reconcile it with
 * its folder. Journal recovery must run first, because orphan recovery skips the folder names it
 * returns. Cancellation is shared through a lazily found CancelRegistry, whose whole map is
 * loaded, changed and saved back on each update.
 */
package app.session

import com.uxcam.screenaction.log.Verbose
import java.io.File
import app.session.BackendSessionStore
import app.session.FileNameProvider

internal class SessionUploader(
    private val sessionStore: SessionRegistry,
    private val sessionPolicy: SessionUploadCleaner,
    private val uploadQueue: UploadScheduler,
    private val legacySessions: FileInfoManager,
    private val revalidateCallback: Runnable,
) {
    /**
     * Set only after a successful lookup. There is no lock, so concurrent first calls may each run
     * the lookup and assign the same registry.
     */
    @Volatile private var cachedRegistry: CancelRegistry? = null
    private val crashRecovery = SessionDataUtils()

    /**
     * Returns the cached registry, or asks ServiceContainer for it. A null result means
     * cancellation state is unknown, and every caller then treats the session as not cancelled.
     */
    private fun getRegistry(): CancelRegistry? {
        if (cachedRegistry != null) return cachedRegistry

        try {
            cachedRegistry = ServiceContainer.getInstance().getCancelRegistry()
        } catch (e: Exception) {
            // Runtime not available yet; the lookup is retried on the next call
        }
        return cachedRegistry
    }

    private companion object {
        /**
         * Sorts ascending by createdAt, so the oldest records come first; pruneExcessSessions uses
         * this order to choose which sessions to delete.
         */
        val compareByTimestamp =
            Comparator<SessionRecord> { first, second -> first.createdAt.compareTo(second.createdAt) }

        /**
         * Log text for a recovered video: the session id, the file's absolute path, its current
         * length in bytes and its encrypted flag.
         */
        fun recoveredVideoMessage(session: UploadSession, video: VideoResult) =
            "[SESSION-RECOVERY] Recovered video for session: " +
                session.localSessionId +
                " path=" +
                video.file.absolutePath +
                " size=" +
                video.file.length() +
                " encrypted=" +
                video.encrypted

        fun cancelledSessionMessage(localSessionId: String, record: SessionRecord) =
            "[UPLOAD-FLOW] Skipping cancelled session: local=" +
                localSessionId +
                " reason=" +
                record.cancelReason

        /**
         * Clearing the journal leaves the folder without a journal and outside the returned set,
         * so recoverOrphanSessions can still pick it up later in the same pass if it holds
         * artifacts.
         */
        fun clearUnrecoverableJournal(folder: File, localSessionId: String) {
            Verbose.debugW(
                { "[SESSION-RECOVERY] Could not create state for journaled session, " +
                        "clearing journal and deferring to orphan recovery: $localSessionId" },
                Verbose.LogTag.SESSION_UPLOAD,
            )
            SessionRecoveryJournal.clearJournalSafely(folder)
        }
    }

    /**
     * For each subdirectory that has a journal and no .preserved marker, rebuilds or updates the
     * session state from the journal entry, links recovered artifacts and clears the journal. Only
     * folders whose session id or folder name equals apiKey go into the returned set, and those
     * are left untouched. Any Throwable stops the scan, and the set gathered so far is returned.
     */
    private fun recoverJournaledSessions(apiKey: String): HashSet<String> {
        val recoveredFolders = HashSet<String>()
        try {
            val sessionsDir = File(FileNameProvider.sessionsDirectory(true))
            if (!sessionsDir.exists()) return recoveredFolders
            val folders = sessionsDir.listFiles { f -> f.isDirectory } ?: return recoveredFolders

            for (folder in folders) {
                if (File(folder, ".preserved").exists()) continue
                val entry = SessionRecoveryJournal.readJournal(folder) ?: continue

                // A missing or empty journal id falls back to the folder name; an entry with
                // localSessionId "" in folder "abc" uses "abc".
                val sessionId = entry.localSessionId?.takeIf { it.isNotEmpty() } ?: folder.name

                // The API-key folder is reported to the caller so that orphan recovery skips it
                // too.
                if (sessionId.equalsSafe(apiKey) || folder.name.equalsSafe(apiKey)) {
                    recoveredFolders.add(folder.name)
                    continue
                }

                // A session the registry lists as cancelled only has its journal cleared here. Its
                // folder and its registry entry stay, so the later record loop can delete them.
                if (getRegistry()?.loadCancelledSessions()?.containsKey(sessionId) == true) {
                    Verbose.debugD(
                        { "[SESSION-RECOVERY] Skipping cancelled journaled session: $sessionId" },
                        Verbose.LogTag.SESSION_UPLOAD,
                    )
                    SessionRecoveryJournal.clearJournalSafely(folder)
                    continue
                }

                val (jsonFile, videoFile, encryptedVideoFile) =
                    FileNameProvider.splitArtifacts(folder)
                val hasCrashPayload = entry.crashData != null
                // The config is read only when the journal carries crash data. If that lookup
                // fails, crash handling counts as enabled.
                val crashHandlingEnabled =
                    if (hasCrashPayload) {
                        runCatching {
                                ServiceContainer.getInstance()
                                    .getConfigHolder()
                                    .config
                                    .isCrashHandlingEnabled
                            }
                            .getOrDefault(true)
                    } else {
                        false
                    }
                if (hasCrashPayload && !crashHandlingEnabled) {
                    Verbose.debugD(
                        {
                            "[SESSION-RECOVERY] Ignoring crash data because crash handling is disabled: " +
                                sessionId
                        },
                        Verbose.LogTag.SESSION_UPLOAD,
                    )
                }

                // With crash handling on, hasData returning true for the split-out data file sends
                // the session to cancelSession before any state is built here.
                if (crashHandlingEnabled && FileNameProvider.hasData(jsonFile)) {
                    Verbose.debugW(
                        {
                            "[SESSION-RECOVERY] Cancelling crash session without recoverable " +
                                "data file: $sessionId"
                        },
                        Verbose.LogTag.SESSION_UPLOAD,
                    )
                    cancelSession(sessionId, folder, entry)
                    continue
                }

                // This find-or-create step matches cancelSession: an existing state is pointed at
                // this folder and its manifest saved, while a new one is created offline and
                // looked up again.
                var sessionState = sessionStore.findSession(sessionId)
                if (sessionState == null) {
                    sessionStore.createOfflineState(sessionId, folder, folder.lastModified())
                    sessionState = sessionStore.findSession(sessionId)
                } else {
                    sessionState.setSessionFile(folder)
                    sessionStore.trackFile(folder)
                    ManifestStore.saveManifest(sessionState)
                }

                if (sessionState == null) {
                    clearUnrecoverableJournal(folder, sessionId)
                    continue
                }

                // The store's state is read again after the backend id is written, and a missing
                // state at that point also ends in clearing the journal.
                val backendSessionId = entry.backendSessionId
                if (!backendSessionId.isNullOrEmpty()) {
                    sessionStore.updateBackendSessionId(sessionId, backendSessionId, folder)
                    sessionState = sessionStore.findSession(sessionId)
                    if (sessionState == null) {
                        clearUnrecoverableJournal(folder, sessionId)
                        continue
                    }
                }

                // Video recovery runs before the data file is patched. Its success flag counts
                // toward encryptedAvailable below, even when no video file shows up in the split.
                val hasRecoveredVideo = recoverJournaledVideo(entry, sessionState)
                var currentJsonFile = jsonFile
                // The patched artifact replaces currentJsonFile for every later check, so the
                // second crash check looks at the patched result.
                if (crashHandlingEnabled) {
                    currentJsonFile =
                        SessionDataUtils.patchCrashRecoveryArtifact(
                            entry.crashData,
                            folder,
                            currentJsonFile,
                            entry.backendSessionId,
                            entry.dataEncrypted,
                        )
                }
                if (crashHandlingEnabled && FileNameProvider.hasData(currentJsonFile)) {
                    Verbose.debugW(
                        {
                            "[SESSION-RECOVERY] Cancelling crash session after failed data " +
                                "recovery: $sessionId"
                        },
                        Verbose.LogTag.SESSION_UPLOAD,
                    )
                    cancelSession(sessionId, folder, entry)
                    continue
                }
                // The folder is split again so that files created by video recovery or patching
                // are seen. encryptedAvailable is true for a raw video as well as an encrypted
                // one.
                val (_, videoRecheck, encryptedRecheck) = FileNameProvider.splitArtifacts(folder)
                val encryptedAvailable =
                    hasRecoveredVideo || videoRecheck != null || encryptedRecheck != null
                // Cancellation needs both checks to hold. If hasData(currentJsonFile) is false,
                // that same file is tested again and nothing happens. If it is true, the session
                // directory is tested and decides.
                val dataFileArg =
                    if (!FileNameProvider.hasData(currentJsonFile)) currentJsonFile
                    else sessionState.sessionDir
                if (FileNameProvider.hasData(dataFileArg)) {
                    Verbose.debugW(
                        {
                            "[SESSION-RECOVERY] Cancelling journaled session without a " +
                                "recoverable data file: $sessionId"
                        },
                        Verbose.LogTag.SESSION_UPLOAD,
                    )
                    cancelSession(sessionId, folder, entry)
                    continue
                }
                // The patched data file is registered only in the branch where
                // hasData(currentJsonFile) is false, together with whether any video is available.
                if (!FileNameProvider.hasData(currentJsonFile)) {
                    sessionStore.setDataFile(sessionId, currentJsonFile!!, encryptedAvailable)
                }
                // A session with a data file but no video gets retries turned off and its next
                // attempt time reset to 0, and is persisted at once.
                if (!encryptedAvailable && !FileNameProvider.hasData(currentJsonFile)) {
                    sessionStore.findSession(sessionId)?.run {
                        retryAllowed = false
                        nextAttemptAtMs = 0L
                        ManifestStore.saveManifest(this)
                    }
                }
                // The journal is cleared only after reconcileFiles. If reconciliation throws, the
                // journal stays for the next run and the outer catch ends this pass.
                reconcileFiles(sessionState)
                SessionRecoveryJournal.clearJournalSafely(folder)
                // The callback may run once for each such session during a single pass.
                if (!sessionState.hasBackendSessionId()) {
                    Verbose.debugI(
                        {
                            "[SESSION-RECOVERY] Journaled session needs re-verification: " +
                                sessionId
                        },
                        Verbose.LogTag.SESSION_UPLOAD,
                    )
                    revalidateCallback.run()
                }
            }
        } catch (t: Throwable) {
            Verbose.debugE(
                { t.message + "[SESSION-RECOVERY] Failed to recover journaled sessions" },
                Verbose.LogTag.SESSION_UPLOAD,
            )
        }
        return recoveredFolders
    }

    /**
     * Runs the same recovery as uploadPendingSessions but queues nothing, and it does not prune.
     * Non-cancelled sessions are returned, followed by those from loadLegacySessions. On an
     * exception, the sessions gathered so far are returned.
     */
    fun loadPendingSessions(): MutableList<UploadSession> {
        val pending = mutableListOf<UploadSession>()
        try {
            val journalRecovered = recoverJournaledSessions(SessionKeys.getApiKey())
            val records = sessionStore.getRecords().toMutableList()
            recoverOrphanSessions(records, journalRecovered)

            for (record in records) {
                val localSessionId = record.localSessionId
                // The session keyed by the API key is never returned or cleaned up here.
                if (localSessionId.equalsSafe(SessionKeys.getApiKey())) continue
                val s = sessionStore.toSession(record) ?: continue
                reconcileFiles(s)
                // A cancelled record has its files, its store entry and its registry entry
                // removed, in that order, so it does not come back on the next load.
                if (record.cancelled) {
                    Verbose.debugD(
                        { "[BATCH-UPLOAD] Cleaning cancelled session: $localSessionId" },
                        Verbose.LogTag.SESSION_UPLOAD,
                    )
                    sessionPolicy.deleteSessionFiles(s)
                    sessionStore.removeSession(localSessionId)
                    try {
                        val registry = getRegistry()
                        if (registry != null) {
                            val map = registry.loadCancelledSessions()
                            // The map is saved only when this id was actually in it, which avoids
                            // a write when nothing changed.
                            if (map.remove(localSessionId) != null) {
                                registry.saveCancelledSessions(map)
                            }
                        }
                    } catch (e: Exception) {
                        // Registry cleanup is best effort
                    }
                    continue
                }
                pending.add(s)
            }

            pending.addAll(loadLegacySessions())
            Verbose.debugD(
                { "[BATCH-UPLOAD] Loaded ${pending.size} sessions total" },
                Verbose.LogTag.SESSION_UPLOAD,
            )
            return pending
        } catch (e: Exception) {
            Verbose.debugE(
                { "$e[BATCH-UPLOAD] Failed to load pending sessions" },
                Verbose.LogTag.SESSION_UPLOAD,
            )
            return pending
        }
    }

    /**
     * Keeps at most 100 records by deleting the oldest eligible ones. With 103 records, pruneCount
     * is 3, and the three oldest records that have an id other than apiKey lose their files and
     * store entry. Records with a null id or the API key are passed over without counting, so
     * fewer may be pruned and more than 100 may remain. The input list is never changed: it is
     * returned as is when at most 100, otherwise a pruned copy is returned.
     */
    private fun pruneExcessSessions(
        apiKey: String,
        records: MutableList<SessionRecord>,
    ): MutableList<SessionRecord> {
        if (records.size <= 100) return records
        val sortedRecords = records.toMutableList().apply { sortWith(compareByTimestamp) }
        val pruneCount = records.size - 100
        val updatedRecords = records.toMutableList()
        var prunedCount = 0
        for (rec in sortedRecords) {
            if (prunedCount >= pruneCount) break
            val id = rec.localSessionId
            if (id != null && !id.equalsSafe(apiKey)) {
                sessionStore.toSession(rec)?.let { sessionPolicy.deleteSessionFiles(it) }
                sessionStore.removeSession(id)
                updatedRecords.remove(rec)
                prunedCount++
            }
        }
        if (prunedCount > 0) {
            Verbose.debugW(
                { "[UPLOAD-FLOW] Pending session storage exceeded " +
                        "100 sessions - pruned $prunedCount oldest sessions" },
                Verbose.LogTag.SESSION_UPLOAD,
            )
        }
        return updatedRecords
    }

    private fun autoEncryptVideo(session: UploadSession) {
        // Sessions with uploadFinished set and hasData(zipFile) false are left alone.
        if (session.uploadFinished && !FileNameProvider.hasData(session.zipFile)) return
        val folder = resolveSessionFolder(session) ?: return
        val (_, rawVideoFile, encryptedFile) = FileNameProvider.splitArtifacts(folder)
        // A non-empty encrypted file already present means there is nothing to do. A missing or
        // empty raw video also stops here.
        if (encryptedFile != null && encryptedFile.exists() && encryptedFile.length() > 0) return
        if (
            !(rawVideoFile != null && rawVideoFile.exists() && rawVideoFile.length() > 0)
        ) return

        val fileName = rawVideoFile.name
        // The suffix check ignores case, so "VIDEO.MP4" is encrypted too.
        if (!fileName.lowercase().endsWith(".mp4")) {
            Verbose.debugD(
                { "[VIDEO-RECOVERY] Skipping auto-encryption for non-MP4 video file: $fileName" },
                Verbose.LogTag.SESSION_UPLOAD,
            )
            return
        }

        val encrypted = SessionRecoveryUtils.encryptRawVideo(rawVideoFile)
        // If encryption returns null, the registered video is left as it was.
        if (encrypted != null) {
            sessionStore.setVideoFile(
                session.localSessionId,
                encrypted,
                true,
            )
        }
    }

    /**
     * Marks a journaled session as cancelled with status 31 while keeping its folder. An empty or
     * null id returns at once, and the journal is then kept. The state is created or pointed at
     * the folder first, so the manifest update has a session to attach to.
     */
    private fun cancelSession(
        sessionId: String?,
        folder: File,
        entry: JournalEntry,
    ) {
        if (sessionId.isNullOrEmpty()) return

        var sessionState = sessionStore.findSession(sessionId)
        if (sessionState == null) {
            sessionStore.createOfflineState(sessionId, folder, folder.lastModified())
            sessionState = sessionStore.findSession(sessionId)
        } else {
            sessionState.setSessionFile(folder)
            sessionStore.trackFile(folder)
            ManifestStore.saveManifest(sessionState)
        }

        entry.backendSessionId?.takeIf { it.isNotEmpty() }
            ?.let { sessionStore.updateBackendSessionId(sessionId, it, folder) }

        // 31 is the status stored for cancelled sessions
        getRegistry()?.run {
            val map = loadCancelledSessions()
            map[sessionId] = 31
            saveCancelledSessions(map)
        }

        // This writes to the manifest even when no registry is available, so the cancellation is
        // still recorded there.
        ManifestStore.updateAttempt(sessionId, 31)
        SessionRecoveryJournal.clearJournalSafely(folder)
    }

    /**
     * Adds to records, in place, one entry for each session folder that has any artifact but no
     * known record. Folders with no artifact at all go to deleteEmptyFolder. knownIds grows as
     * sessions are added, so two folders resolving to the same id produce only one record. Errors
     * are logged and end the scan, and any records already added stay.
     */
    private fun recoverOrphanSessions(
        records: MutableList<SessionRecord>,
        journalRecovered: Set<String>,
    ) {
        try {
            val knownIds = records.mapNotNull { it.localSessionId }.toMutableSet()
            val sessionsDir = File(FileNameProvider.sessionsDirectory(true))
            if (!sessionsDir.exists()) return

            val folders = sessionsDir.listFiles { f -> f.isDirectory } ?: return
            if (folders.isEmpty()) return

            val s = SessionKeys.getApiKey()
            for (folder in folders) {
                if (File(folder, ".preserved").exists()) continue
                val folderName = folder.name
                // Folders named by the API key, and those in the set returned by journal recovery,
                // are never touched here.
                if (folderName.equalsSafe(s) || folderName in journalRecovered) continue

                val (jsonFile, videoFile, encryptedFile) =
                    FileNameProvider.splitArtifacts(folder)
                if (
                    jsonFile != null || videoFile != null || encryptedFile != null
                ) {
                    // The session id comes from FileInfoManager rather than the folder name, so
                    // the API-key check is repeated on that id.
                    val info = FileInfoManager.fromFile(folder)
                    val localSessionId = info.name

                    if (
                        localSessionId in knownIds ||
                            localSessionId.equalsSafe(apiKey = s)
                    ) continue

                    val registry = getRegistry()
                    if (
                        registry != null &&
                            registry.loadCancelledSessions().containsKey(localSessionId)
                    ) {
                        Verbose.debugD(
                            { "[UPLOAD-FLOW] Skipping cancelled session (registry): $localSessionId" },
                            Verbose.LogTag.SESSION_UPLOAD,
                        )
                        // An orphan that is cancelled in the registry is deleted outright. The map
                        // is loaded again so the removal is saved against its latest contents.
                        BackendSessionStore.deleteRecursively(folder)
                        sessionStore.removeSession(localSessionId)
                        val cMap = registry.loadCancelledSessions()
                        cMap.remove(localSessionId)?.let { registry.saveCancelledSessions(cMap) }
                        continue
                    }

                    if (sessionStore.findSession(localSessionId) == null) {
                        sessionStore.createOfflineState(localSessionId, folder, folder.lastModified())
                    }
                    val recovered = sessionStore.findSession(localSessionId)
                    if (recovered == null) {
                        Verbose.debugW(
                            { "Failed to create state for recovered orphan session: $localSessionId" },
                            Verbose.LogTag.SESSION_UPLOAD,
                        )
                        continue
                    }
                    // The file info is applied before saving, and the new record is appended so
                    // the caller's loop over records also handles this session.
                    legacySessions.applyFileInfo(info, recovered)
                    sessionStore.saveSession(recovered)
                    records.add(SessionRecord.fromState(recovered))
                    knownIds.add(localSessionId)
                    Verbose.debugD(
                        { "Recovered orphan session: $localSessionId" },
                        Verbose.LogTag.SESSION_UPLOAD,
                    )
                } else {
                    sessionPolicy.deleteEmptyFolder(folder, folderName)
                }
            }
        } catch (e: Exception) {
            Verbose.debugE(
                { "${e.message}Failed to recover orphan sessions" },
                Verbose.LogTag.SESSION_UPLOAD,
            )
        }
    }

    /**
     * A relative videoPath is resolved against the session folder; an absolute one is used as is.
     * The video is rejected if it is missing or empty, or lies outside the folder. When
     * sessionFile is null, a relative path resolves against the working directory and is then
     * rejected because there is no folder. Returns true only after the store has been given the
     * recovered file.
     */
    private fun recoverJournaledVideo(entry: JournalEntry, session: UploadSession): Boolean {
        if (entry.videoPath.isNullOrEmpty()) return false
        val sessionFolderRef = session.sessionFile
        var videoFile = File(entry.videoPath)
        if (!videoFile.isAbsolute && sessionFolderRef != null) {
            videoFile = File(sessionFolderRef, entry.videoPath)
        }
        if (!videoFile.exists() || videoFile.length() == 0L) return false
        val folder = session.sessionFile

        if (folder == null || !isInsideSessionFolder(folder, videoFile)) {
            Verbose.debugW(
                { "[SESSION-RECOVERY] Ignoring journaled video outside session folder: $videoFile" },
                Verbose.LogTag.SESSION_UPLOAD,
            )
            return false
        }

        val video = SessionRecoveryUtils.recoverSession(entry, videoFile)
        if (!video.success) return false

        sessionStore.setVideoFile(
            session.localSessionId,
            video.file,
            video.encrypted,
        )
        Verbose.debugI(
            { recoveredVideoMessage(session, video) },
            Verbose.LogTag.SESSION_UPLOAD,
        )
        return true
    }

    /**
     * Canonical paths resolve ".." segments and symlinks, so "folder/../other/video.mp4" fails.
     * Adding the separator stops "/s/abc" from matching "/s/abcd/video.mp4". Only the two fixed
     * video names and FileNameProvider.fileName(true) pass, and any exception returns false.
     */
    private fun isInsideSessionFolder(folder: File, file: File): Boolean {
        return try {
            val canonicalFile = file.canonicalFile
            val canonicalFolder = folder.canonicalFile
            val folderPath = canonicalFolder.path
            val filePath = canonicalFile.path
            val insideFolder = filePath == folderPath || filePath.startsWith(folderPath + File.separator)
            if (!insideFolder) return false

            val fileName = canonicalFile.name
            fileName == "video.mp4" ||
                fileName == "video.zip" ||
                fileName == FileNameProvider.fileName(true)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Picks up directories that have no upload_manifest.json but whose FileInfoManager info has a
     * non-empty mimeType, which is logged as the backend id. A state is created if needed, filled
     * from the info and reconciled, then dropped if cleanupIfNoUploads removes it. On an
     * exception, the sessions found so far are returned.
     */
    fun loadLegacySessions(): MutableList<UploadSession> {
        val sessions = mutableListOf<UploadSession>()
        try {
            val sessionsDir = File(FileNameProvider.sessionsDirectory(true))
            if (!sessionsDir.exists()) return sessions

            val folders = sessionsDir.listFiles() ?: return sessions
            if (folders.isEmpty()) return sessions

            for (folder in folders) {
                if (!folder.isDirectory) continue

                val legacyManifest = File(folder, "upload_manifest.json")
                if (legacyManifest.exists()) continue

                val info = FileInfoManager.fromFile(folder)
                if (info.mimeType.isNullOrEmpty()) continue

                val localSessionId = info.name
                var sessionState = sessionStore.findSession(localSessionId)
                if (sessionState == null) {
                    sessionStore.createOfflineState(localSessionId, folder, folder.lastModified())
                    sessionState = sessionStore.findSession(localSessionId)
                }

                if (sessionState == null) continue
                legacySessions.applyFileInfo(info, sessionState)
                reconcileFiles(sessionState)
                if (sessionPolicy.cleanupIfNoUploads(sessionState)) {
                    Verbose.debugD(
                        { "[LEGACY] Pruned legacy .usid session with no uploadable artifacts: local=${sessionState.localSessionId}" },
                        Verbose.LogTag.SESSION_UPLOAD,
                    )
                    continue
                }
                sessions.add(sessionState)

                Verbose.debugD(
                    { "[LEGACY] Migrated .usid session: local=${sessionState.localSessionId} backend=${info.mimeType}" },
                    Verbose.LogTag.SESSION_UPLOAD,
                )
            }
            if (sessions.isNotEmpty()) {
                Verbose.debugI(
                    { "[LEGACY] Loaded ${sessions.size} legacy .usid sessions" },
                    Verbose.LogTag.SESSION_UPLOAD,
                )
            }
        } catch (e: Exception) {
            Verbose.debugE(
                { "$e[LEGACY] Failed to load legacy .usid sessions" },
                Verbose.LogTag.SESSION_UPLOAD,
            )
        }
        return sessions
    }

    /**
     * Points the store's file references at what the session folder actually holds, with the
     * encrypted video taking precedence over the raw one. The store is updated by local id, and
     * nothing happens when no folder can be resolved.
     */
    private fun reconcileFiles(session: UploadSession) {
        val folder = resolveSessionFolder(session) ?: return
        val (jsonFile, rawVideoFile, encryptedFile) = FileNameProvider.splitArtifacts(folder)
        val usingEncryptedVideo = encryptedFile != null
        val videoFile = if (encryptedFile != null) encryptedFile else rawVideoFile
        val sessionKey = session.localSessionId

        // A non-empty data file with no video, on a session that is still retryable, idle,
        // unfinished and has hasData(zipFile) true, has retries turned off in the store.
        if (
            jsonFile != null &&
                jsonFile.length() > 0 &&
                videoFile == null &&
                session.retryAllowed &&
                !session.uploadInProgress &&
                !session.uploadFinished &&
                FileNameProvider.hasData(session.zipFile)
        ) {
            val recovered = sessionStore.findSession(sessionKey)
            if (recovered != null) {
                recovered.retryAllowed = false
                recovered.nextAttemptAtMs = 0L
                ManifestStore.saveManifest(recovered)
            }
        }

        // The data file is registered only when hasData(sessionDir) is true. The flag passed is
        // true when a video exists or the session still allows retries.
        if (jsonFile != null && jsonFile.length() > 0 && FileNameProvider.hasData(session.sessionDir)) {
            sessionStore.setDataFile(
                sessionKey,
                jsonFile,
                videoFile != null || session.retryAllowed,
            )
        }
        // The video is registered only when hasData(zipFile) is true, marked as encrypted exactly
        // when the encrypted file was chosen.
        if (videoFile != null && videoFile.length() > 0 && FileNameProvider.hasData(session.zipFile)) {
            sessionStore.setVideoFile(
                sessionKey,
                videoFile,
                usingEncryptedVideo,
            )
        }
    }

    /**
     * Uses the stored folder if it exists. Otherwise it tries the sessions directory joined with
     * localSessionId and, if that exists, points the store's state at it and saves the manifest,
     * so later calls find it directly. Returns null when neither folder exists.
     */
    private fun resolveSessionFolder(session: UploadSession): File? {
        val folder = session.sessionFile
        if (folder != null && folder.exists()) return folder

        val sessionsPath = FileNameProvider.sessionsDirectory(true) ?: return null
        val recoveredFolder = File(sessionsPath, session.localSessionId)
        if (!recoveredFolder.exists()) return null

        val sessionKey = session.localSessionId
        sessionStore.findSession(sessionKey)?.let {
            it.setSessionFile(recoveredFolder)
            sessionStore.trackFile(recoveredFolder)
            ManifestStore.saveManifest(it)
        }
        return recoveredFolder
    }

    /**
     * Runs journal recovery, orphan recovery and pruning, then queues each usable session, and
     * finally queues in-memory sessions that the record loop did not reach. For each record the
     * steps run in order: encrypt a raw video, reconcile the files, drop cancelled sessions, skip
     * or clean up the session, and only then queue it.
     */
    fun uploadPendingSessions() {
        val apiKey = SessionKeys.getApiKey()
        val journalRecovered = recoverJournaledSessions(SessionKeys.getApiKey())
        val records = sessionStore.getRecords().toMutableList()
        recoverOrphanSessions(records, journalRecovered)
        val prunedRecords = pruneExcessSessions(apiKey, records)
        val processedSessionIds = mutableSetOf<String>()

        for (record in prunedRecords) {
            val s = sessionStore.toSession(record) ?: continue
            val currentSessionId = s.localSessionId
            if (currentSessionId.equalsSafe(apiKey)) continue
            autoEncryptVideo(s)
            reconcileFiles(s)

            // This is the same cleanup as in loadPendingSessions. A cancelled record never reaches
            // the queue.
            if (record.cancelled) {
                Verbose.debugD(
                    { cancelledSessionMessage(currentSessionId, record) },
                    Verbose.LogTag.SESSION_UPLOAD,
                )
                sessionPolicy.deleteSessionFiles(s)
                sessionStore.removeSession(currentSessionId)
                try {
                    val registry = getRegistry()
                    if (registry != null) {
                        val map = registry.loadCancelledSessions()
                        if (map.remove(currentSessionId) != null) {
                            registry.saveCancelledSessions(map)
                        }
                    }
                } catch (e: Exception) {
                    // Registry cleanup is best effort
                }
                continue
            }

            // Sessions cancelled only in the registry, for example by cancelSession, are deleted
            // here, and their registry entry is removed.
            val registry = getRegistry()
            if (
                registry != null &&
                    registry.loadCancelledSessions().containsKey(currentSessionId)
            ) {
                Verbose.debugD(
                    { "[UPLOAD-FLOW] Skipping cancelled session (registry): $currentSessionId" },
                    Verbose.LogTag.SESSION_UPLOAD,
                )
                sessionPolicy.deleteSessionFiles(s)
                sessionStore.removeSession(currentSessionId)
                val cMap = registry.loadCancelledSessions()
                cMap.remove(currentSessionId)?.let { registry.saveCancelledSessions(cMap) }
                continue
            }

            // The id is marked before the skip checks, so preserved sessions and sessions removed
            // by cleanupIfNoUploads are also kept out of the second loop.
            processedSessionIds.add(currentSessionId)
            if ((s.sessionFile != null && File(s.sessionFile!!, ".preserved").exists()) ||
                sessionPolicy.cleanupIfNoUploads(s)
            ) continue

            // A failed session that may not retry, or is cancelled, is cleaned up instead of being
            // queued.
            if (s.failed && (!s.retryAllowed || s.cancelled)) {
                sessionPolicy.cleanupCompletedSession(s)
                continue
            }

            uploadQueue.handleSessionUpload(s)
        }

        // Iterates over a copy of the values. In-memory sessions not handled by the first loop are
        // queued here, except the API-key one.
        val appSessions = ArrayList<UploadSession?>(sessionStore.sessions.values)
        for (s in appSessions) {
            if (s == null) continue
            if (
                s.localSessionId.equalsSafe(apiKey)
            ) continue
            // This skips every id the record loop got past the cancellation checks, whether it was
            // queued, skipped or cleaned up.
            if (processedSessionIds.contains(s.localSessionId)) continue
            uploadQueue.handleSessionUpload(s)
        }
    }
}
