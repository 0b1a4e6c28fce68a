/*
 * Uploads one recorded session's archives in two phases, DATA then VIDEO, and reports the outcome
 * to the upload manager. executeUpload calls uploadSession, which reads the session's manifest
 * into a fresh UploadSession and refuses sessions that lack a backend ID or are already
 * IN_PROGRESS or COMPLETED. Otherwise it saves the IN_PROGRESS phase and runs performUpload with
 * one new SdkLogUploader. performUpload calls uploadFile for each phase; for a non-empty file,
 * uploadFile first asks verifySession for backend-issued S3 tokens, which are written into that
 * shared uploader, then checks the size limit and uploads. Failures come back as terminal, skipped
 * or plain, and uploadSession folds them into one ExecutionResult that executeUpload routes to a
 * manager call, while markReadyForRetry puts a session left IN_PROGRESS back to READY.
 */
package app.session

import android.content.Context
import kotlinx.coroutines.Dispatchers
import okio.ByteString.Companion.decodeBase64
import java.io.File
import org.json.JSONObject
import app.session.BackendSessionStore

/**
 * SessionUploadExecutor handles the actual upload work for a session.
 *
 * Scheduler lifecycle:
 * 1. Acquire session by transitioning to IN_PROGRESS
 * 2. Verify backend session and credentials
 * 3. Execute DATA phase
 * 4. Execute VIDEO phase
 */
class SessionUploadExecutor(internal val context: Context) {

    private val sessionStore = ManifestStore()
    /**
     * Supplies the configured appKey that verifySession falls back to when no stored key matches
     * the local session ID; it is created on first access.
     */
    internal val configProvider: ServiceContainer by lazy(SessionComponentProvider)
    internal val networkClient: ScreenPayloadParser by lazy(SettingsProviderLambda(this))
    internal val storageClient: ContextBuilder by lazy(ServiceFactory(this))
    /**
     * Created on first use; verifySession calls its ensureTokens on the IO dispatcher to get the
     * verification response that carries the S3 tokens.
     */
    internal val verificationClient: VerificationRepository2 by lazy(StoreProvider(this))

    /**
     * Outcome of both phases for one run. dataUploaded and videoUploaded record which phases
     * finished before any failure, so partial progress can be reported; terminal and skipped
     * classify a failure, and uploadSession checks terminal before skipped.
     */
    private data class ArtifactUploadResult(
        val success: Boolean,
        val errorMessage: String? = null,
        val dataUploaded: Boolean = false,
        val videoUploaded: Boolean = false,
        val terminal: Boolean = false,
        val skipped: Boolean = false
    )

    /**
     * Outcome of one file upload; uploadFile sets at most one of terminal and skipped, since
     * verifySession never sets both and a failure response that is SKIPPED returns before terminal
     * is applied.
     */
    private data class FileUploadResult(
        val success: Boolean,
        val errorMessage: String? = null,
        val terminal: Boolean = false,
        val skipped: Boolean = false
    )

    /**
     * Result of verifySession: either the copied S3 payload that uploadFile reads the size policy
     * from, or a failure carrying the same terminal and skipped classification as
     * FileUploadResult.
     */
    private sealed class Preparation {
        data class Ready(val payload: JSONObject) : Preparation()
        data class Failed(
            val error: String,
            val terminal: Boolean = false,
            val skipped: Boolean = false
        ) : Preparation()
    }

    /**
     * Upload a single file (DATA or VIDEO).
     * Returns a structured success/failure response.
     */
    private suspend fun uploadFile(
        uploader: SdkLogUploader,
        session: UploadSession,
        file: File?,
        fileType: FileType2
    ): FileUploadResult {
        // Missing and empty files fail before any backend call, with neither terminal nor skipped
        // set, so uploadSession reports them as plain failures.
        if (file == null || !file.exists()) {
            val error = "File missing for ${fileType.name.lowercase()}"
            return FileUploadResult(success = false, errorMessage = error)
        }

        if (file.length() <= 0L) {
            val error = "File is empty for ${fileType.name.lowercase()}"
            return FileUploadResult(success = false, errorMessage = error)
        }

        // Obtain the per-session upload tokens from the backend before uploading the archive.
        val verificationResult = verifySession(uploader, session, file)
        // The Failed branch returns straight out of uploadFile from inside the when, so payload is
        // only ever assigned from a Ready result and the size check below always has the backend's
        // S3 object.
        val payload: JSONObject = when (verificationResult) {
            is Preparation.Failed -> {
                return FileUploadResult(
                    success = false,
                    errorMessage = verificationResult.error,
                    terminal = verificationResult.terminal,
                    skipped = verificationResult.skipped
                )
            }
            is Preparation.Ready -> verificationResult.payload
        }

        // Reject oversize archives. The limit is read from the S3 policy's
        // content-length-range, with a fallback.
        val contentLengthLimit: Long? = fun(): Long? {
            // The payload holds one entry per upload folder, so the folder name for DATA or VIDEO
            // selects which policy applies; a missing entry yields null and the fallback limit.
            val folderKey = when (fileType) {
                FileType2.DATA -> UploadFolders.FOLDER_NAMES[FileType.DATA]
                FileType2.VIDEO -> UploadFolders.FOLDER_NAMES[FileType.VIDEO]
            }
            val fileObj = payload.optJSONObject(folderKey)
            // Policy is a base64-encoded JSON document in the S3 POST policy form; a blank value,
            // bad base64 or unparsable JSON all end in null rather than an error.
            val policyEncoded = fileObj?.optJSONObject("body")?.optString("Policy")
            if (policyEncoded.isNullOrBlank()) return null
            val decoded = policyEncoded.decodeBase64()?.utf8() ?: return null
            return try {
                val conditions = JSONObject(decoded).optJSONArray("conditions") ?: return null
                for (i in 0 until conditions.length()) {
                    // Conditions that are not arrays, such as plain objects, are passed over, and
                    // only three-element arrays are compared by their first element.
                    val cond = conditions.optJSONArray(i) ?: continue
                    // Only the first content-length-range condition counts.
                    if (cond.length() == 3 && cond.optString(0).equals("content-length-range", ignoreCase = true)) {
                        // For example ["content-length-range", 0, 10485760] gives a limit of
                        // 10485760; a maximum of 0 or below gives null, and because the return
                        // leaves the anonymous function, later conditions are not checked and the
                        // fallback applies.
                        return cond.optLong(2).takeIf { it > 0L }
                    }
                }
                null
            } catch (_: Throwable) { null }
        }.invoke()

        val effectiveLimit = contentLengthLimit ?: 524288000L // 500 MiB fallback
        // The file may be at most the limit, so a file exactly at the limit is uploaded; with no
        // policy limit, a 600000000-byte file exceeds 524288000 and is rejected.
        if (file.length() > effectiveLimit) {
            val error = "${fileType.name.lowercase()} file size ${file.length()} exceeds upload limit $effectiveLimit"
            // Logging is gated on both the verbose and debug flags, and any exception it throws is
            // caught and printed, so logging never changes the returned result.
            if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                com.uxcam.screenaction.log.Verbose.debugEnabled) {
                try {
                    com.uxcam.screenaction.log.Verbose.logInternal(
                        "[EXECUTOR] ${fileType.name.lowercase()} file for session ${session.localSessionId} is ${file.length()} bytes, exceeding the upload limit of $effectiveLimit bytes - not uploading",
                        com.uxcam.screenaction.log.Verbose.LogLevel.ERROR,
                        com.uxcam.screenaction.log.Verbose.LogTag.SESSION_UPLOAD
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Oversize is terminal because retrying cannot shrink the file; uploadSession maps it
            // to TerminalFailure and executeUpload hands that to onSessionTerminal.
            return FileUploadResult(success = false, errorMessage = error, terminal = true)
        }

        // Upload the archive.
        val uploadResult = try {
            // Any throwable from the uploader becomes a plain failure, neither terminal nor
            // skipped, using the exception message when it has one.
            uploader.uploadFile(context, file)
        } catch (e: Throwable) {
            return FileUploadResult(success = false, errorMessage = e.message ?: "Upload failed")
        }

        when (uploadResult) {
            is UploadSuccess -> {
                // On success the phase flag is set: failed marks DATA done and cancelled marks
                // VIDEO done, and performUpload checks exactly these flags to decide whether to
                // run each phase.
                when (fileType) {
                    FileType2.DATA -> session.failed = true
                    FileType2.VIDEO -> session.cancelled = true
                }
                // The manifest is saved right after each successful phase, before the caller moves
                // on, so the recorded progress already includes this file if the next phase then
                // fails.
                ManifestStore.saveManifest(session)

                return FileUploadResult(success = true)
            }
            is FailureResponse -> {
                val rawError = uploadResult.errorMessage
                val errorMessage = if (rawError.isNullOrBlank()) "Upload failed" else rawError
                // A SKIPPED failure kind is reported as skipped even when it is not retryable;
                // otherwise a non-retryable failure is terminal and a retryable one is a plain
                // failure.
                val skip = uploadResult.failureKind == ErrorCategory.SKIPPED
                val terminal = !uploadResult.isRetryable

                // Log and return structured response
                if (skip) {
                    if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                        com.uxcam.screenaction.log.Verbose.debugEnabled) {
                        try {
                            com.uxcam.screenaction.log.Verbose.logInternal(
                                "[EXECUTOR] Upload skipped for ${fileType.name.lowercase()}: $errorMessage",
                                com.uxcam.screenaction.log.Verbose.LogLevel.DEBUG,
                                com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    return FileUploadResult(
                        success = false,
                        errorMessage = errorMessage,
                        skipped = true
                    )
                }

                return FileUploadResult(
                    success = false,
                    errorMessage = errorMessage,
                    terminal = terminal
                )
            }
        }
    }

    /**
     * Verify the session with the backend and return the per-session upload
     * tokens.
     */
    private suspend fun verifySession(
        uploader: SdkLogUploader,
        session: UploadSession,
        file: File
    ): Preparation {
        // The archive's folder is also where a stored backend ID is read from; a file with no
        // parent folder gives a plain failure.
        val manifestDir = file.parentFile ?: return Preparation.Failed(error = "Missing session folder")

        // Strict validation: use only state or manifest provided IDs.
        val backendSessionId = session.backendSessionId
            ?: BackendSessionStore.readBackendSessionId(manifestDir)

        // Both a null and an empty ID end here, as a plain failure that is neither terminal nor
        // skipped.
        if (backendSessionId.isNullOrEmpty()) {
            if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                com.uxcam.screenaction.log.Verbose.debugEnabled) {
                try {
                    com.uxcam.screenaction.log.Verbose.logInternal(
                        "[EXECUTOR] Backend session ID missing for session ${session.localSessionId}. This indicates a bug - upload should not be scheduled without backend ID.",
                        com.uxcam.screenaction.log.Verbose.LogLevel.ERROR,
                        com.uxcam.screenaction.log.Verbose.LogTag.SESSION_UPLOAD
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return Preparation.Failed(
                error = "Backend session ID unavailable - session should not have been scheduled for upload"
            )
        }

        // When the session has no local ID, the archive folder's name is used in its place.
        val localSessionId = session.localSessionId ?: file.parentFile?.name
        // With local ID "s_12345", the first stored entry whose hashCode() string is a suffix,
        // such as 12345 or 45, is used; if none matches, the configured appKey is used. With no
        // local ID at all, the whole expression is null and verification fails with App key
        // unavailable.
        val configKey = if (localSessionId != null) {
            // Prefer a stored app key whose hash ends the local session ID, else the configured one.
            configProvider.getConfigHolder().config.appKey.let { fallback ->
                StoredListLoader.load().firstOrNull { localSessionId.endsWith(it.hashCode().toString()) } ?: fallback
            }
        } else {
            null
        } ?: return Preparation.Failed(error = "App key unavailable")

        // Call backend verification to obtain S3 tokens.
        val backendResponse = kotlinx.coroutines.withContext(Dispatchers.IO) {
            // ensureTokens runs on the IO dispatcher so any blocking work it does stays off the
            // calling coroutine's thread.
            verificationClient.ensureTokens(backendSessionId, configKey)
        }

        return when (backendResponse) {
            // A null response means no verification result at all and is a plain failure.
            null -> Preparation.Failed(error = "No cached verification available")
            is VerificationSuccess -> {
                val s3Obj = backendResponse.rawResponse?.optJSONObject("data")?.optJSONObject("s3")
                if (s3Obj != null) {
                    // Re-parsing from toString makes a separate JSONObject for the uploader and
                    // the returned payload; because every uploadFile call verifies again, these
                    // uploader values are overwritten per phase on the same uploader.
                    val payloadCopy = JSONObject(s3Obj.toString())
                    // Hand the backend-issued credentials and session ID to the uploader.
                    uploader.modularUploader.settings.json = payloadCopy
                    uploader.modularUploader.sessionId = backendSessionId
                    Preparation.Ready(payloadCopy)
                } else {
                    // A successful verification without an s3 object is terminal, so executeUpload
                    // routes it to onSessionTerminal instead of reporting an ordinary failure.
                    Preparation.Failed(
                        error = "Backend verification succeeded but did not provide upload tokens (session may be too old or rejected by policy)",
                        terminal = true
                    )
                }
            }
            is VerificationError -> {
                // Only a retryable network error counts as a skip, which executeUpload turns into
                // deferUploadAsync; any other verification error is a plain failure whose message
                // falls back to the reason's enum name.
                val isSkipped = backendResponse.retryable && backendResponse.reason == ErrorKind.NETWORK_ERROR
                Preparation.Failed(
                    error = backendResponse.message ?: backendResponse.reason.name,
                    skipped = isSkipped
                )
            }
        }
    }

    /**
     * Perform the actual upload operations for DATA and VIDEO phases.
     */
    private suspend fun performUpload(
        uploader: SdkLogUploader,
        session: UploadSession
    ): ArtifactUploadResult {
        // These stay false for any phase that was not attempted, so a run can succeed with nothing
        // uploaded when neither phase's conditions hold.
        var dataUploaded = false
        var videoUploaded = false

        // Upload DATA phase if required and not already uploaded
        val currentZip = session.sessionDir
        // DATA runs only when uploadInProgress is set, failed has not been set by an earlier
        // success, and sessionDir is an existing non-empty file; otherwise the phase is passed
        // over without error.
        if (session.uploadInProgress && !session.failed &&
            currentZip != null && currentZip.exists() && currentZip.length() > 0
        ) {
            val dataResult = uploadFile(uploader, session, currentZip, FileType2.DATA)
            // A DATA failure returns before VIDEO is tried, so both progress flags are still false
            // at this point.
            if (!dataResult.success) {
                return ArtifactUploadResult(
                    success = false,
                    errorMessage = dataResult.errorMessage,
                    dataUploaded = dataUploaded,
                    videoUploaded = videoUploaded,
                    terminal = dataResult.terminal,
                    skipped = dataResult.skipped
                )
            }
            dataUploaded = true
        }

        // Upload VIDEO phase if ready and not already uploaded
        if (session.retryAllowed && session.uploadFinished && !session.cancelled) {
            // VIDEO needs retryAllowed and uploadFinished set, cancelled not yet set by an earlier
            // success, and a zipFile that exists with non-empty content.
            val videoZip = session.zipFile
            // Warn when the encryption flag does not match the file's extension;
            // the actual file is uploaded either way.
            if (videoZip != null && videoZip.exists() && videoZip.length() > 0) {
                // sessionClosed is the flag compared with the file name's .zip ending; true with a
                // non-.zip name, or false with a .zip name, logs a warning, and matching cases log
                // nothing.
                if (session.sessionClosed && !videoZip.name.endsWith(".zip")) {
                    if (com.uxcam.screenaction.log.Verbose.verboseEnabled && com.uxcam.screenaction.log.Verbose.debugEnabled) {
                        try {
                            com.uxcam.screenaction.log.Verbose.logInternal(
                                "[EXECUTOR] Video encryption flag mismatch for session ${session.localSessionId}: state.isVideoEncrypted=true but file=${videoZip.name}. Uploading actual file.",
                                com.uxcam.screenaction.log.Verbose.LogLevel.WARNING,
                                com.uxcam.screenaction.log.Verbose.LogTag.SESSION_UPLOAD
                            )
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                } else if (!session.sessionClosed && videoZip.name.endsWith(".zip")) {
                    if (com.uxcam.screenaction.log.Verbose.verboseEnabled && com.uxcam.screenaction.log.Verbose.debugEnabled) {
                        try {
                            com.uxcam.screenaction.log.Verbose.logInternal(
                                "[EXECUTOR] Video encryption flag mismatch for session ${session.localSessionId}: state.isVideoEncrypted=false but file=${videoZip.name}. Uploading actual file.",
                                com.uxcam.screenaction.log.Verbose.LogLevel.WARNING,
                                com.uxcam.screenaction.log.Verbose.LogTag.SESSION_UPLOAD
                            )
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
                val videoResult = uploadFile(uploader, session, videoZip, FileType2.VIDEO)
                // A VIDEO failure still reports dataUploaded; for example, DATA succeeding and
                // VIDEO then skipped on a network error yields skipped with dataUploaded true,
                // which executeUpload passes to deferUploadAsync.
                if (!videoResult.success) {
                    return ArtifactUploadResult(
                        success = false,
                        errorMessage = videoResult.errorMessage,
                        dataUploaded = dataUploaded,
                        videoUploaded = videoUploaded,
                        terminal = videoResult.terminal,
                        skipped = videoResult.skipped
                    )
                }
                videoUploaded = true
            }
        }

        return ArtifactUploadResult(
            success = true,
            dataUploaded = dataUploaded,
            videoUploaded = videoUploaded
        )
    }

    /**
     * Upload a session end-to-end.
     *
     * Scheduler lifecycle:
     * 1. Read manifest and apply to state
     * 2. Verify session readiness (backend ID present)
     * 3. Acquire session by transitioning to IN_PROGRESS
     * 4. Execute DATA phase
     * 5. Execute VIDEO phase
     */
    suspend fun uploadSession(sessionId: String): ExecutionResult {
        // A blank ID, including one of only whitespace, is rejected before the manifest is
        // touched.
        if (sessionId.isBlank()) {
            if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                com.uxcam.screenaction.log.Verbose.debugEnabled) {
                try {
                    com.uxcam.screenaction.log.Verbose.logInternal(
                        "[EXECUTOR] Invalid session ID",
                        com.uxcam.screenaction.log.Verbose.LogLevel.WARNING,
                        com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return InvalidSessionInput()
        }
        // Read manifest
        val manifestFile = ManifestStore.getManifestFile(sessionId)
        val manifest = ManifestStore.readManifest(manifestFile)
        // Without a manifest there is nothing to upload yet; the result is SessionNotReady, which
        // executeUpload only logs.
        if (manifest == null) {
            if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                com.uxcam.screenaction.log.Verbose.debugEnabled) {
                try {
                    com.uxcam.screenaction.log.Verbose.logInternal(
                        ", skipping upload",
                        com.uxcam.screenaction.log.Verbose.LogLevel.DEBUG,
                        com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return SessionNotReady("Manifest not found")
        }

        // A fresh UploadSession is built for each call and filled by applyToState, so no in-memory
        // state carries over between calls of this method.
        val state = UploadSession(System.currentTimeMillis(), sessionId)
        manifest.applyToState(state)

        // Verify not ready or completed before acquiring
        if (!state.hasBackendSessionId()) {
            // Session not ready - not an error, just skip for now
            if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                com.uxcam.screenaction.log.Verbose.debugEnabled) {
                try {
                    com.uxcam.screenaction.log.Verbose.logInternal(
                        "[EXECUTOR] Session $sessionId not ready for upload (status=${state.phase})",
                        com.uxcam.screenaction.log.Verbose.LogLevel.DEBUG,
                        com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return SessionNotReady("Session not ready for upload: ${state.phase}")
        }

        // Step 3: Acquire session by transitioning to IN_PROGRESS
        if (state.phase == ScheduleState.IN_PROGRESS ||
            state.phase == ScheduleState.COMPLETED) {
            // Already running or completed - guard against duplicate execution
            if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                com.uxcam.screenaction.log.Verbose.debugEnabled) {
                try {
                    com.uxcam.screenaction.log.Verbose.logInternal(
                        "[EXECUTOR] Refusing duplicate execution for session $sessionId (status=${state.phase})",
                        com.uxcam.screenaction.log.Verbose.LogLevel.WARNING,
                        com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The backend ID check runs first, so a session lacking one is SessionNotReady
            // whatever its phase; refusing IN_PROGRESS also blocks a run after an interrupted
            // upload until markReadyForRetry sets the manifest back to READY.
            return SessionNotReady("Upload already ${state.phase} for session")
        }

        // Mark as running
        state.phase = ScheduleState.IN_PROGRESS
        // IN_PROGRESS is saved before any upload starts, so another call reading the manifest in
        // the meantime is refused as a duplicate.
        ManifestStore.saveManifest(state)

        // Create upload context
        val uploader = SdkLogUploader()

        // Steps 4-5: Execute upload
        val result = performUpload(uploader, state)

        // Order matters: success first, then terminal before skipped, and any other failure
        // becomes Failure2 carrying both progress flags, while TerminalFailure drops them and
        // SkippedSession keeps only dataUploaded.
        return when {
            result.success -> ExecutionSuccess(
                dataUploaded = result.dataUploaded,
                videoUploaded = result.videoUploaded
            )
            result.terminal -> {
                if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                    com.uxcam.screenaction.log.Verbose.debugEnabled) {
                    try {
                        com.uxcam.screenaction.log.Verbose.logInternal(
                            "[EXECUTOR] Terminal upload failure for session $sessionId: ${result.errorMessage}",
                            com.uxcam.screenaction.log.Verbose.LogLevel.WARNING,
                            com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                TerminalFailure(sessionId, result.errorMessage ?: "Terminal upload failure")
            }
            result.skipped -> SkippedSession(sessionId, result.errorMessage ?: "Upload skipped", result.dataUploaded)
            else -> Failure2(result.errorMessage ?: "Upload failed", result.dataUploaded, result.videoUploaded)
        }
    }

    /**
     * Resets an interrupted upload: only a manifest whose status string is IN_PROGRESS is changed
     * to READY, while a missing manifest or any other status leaves everything untouched.
     */
    fun markReadyForRetry(sessionId: String) {
        val manifestFile = ManifestStore.getManifestFile(sessionId)
        val manifest = ManifestStore.readManifest(manifestFile) ?: return
        if (manifest.status == "IN_PROGRESS") {
            if (com.uxcam.screenaction.log.Verbose.verboseEnabled && com.uxcam.screenaction.log.Verbose.debugEnabled) {
                try {
                    com.uxcam.screenaction.log.Verbose.logInternal(
                        "[EXECUTOR] Upload interrupted for session $sessionId - marking READY for retry",
                        com.uxcam.screenaction.log.Verbose.LogLevel.WARNING,
                        com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            ManifestStore.updateStatus(sessionId, ScheduleState.READY)
        }
    }

    /**
     * Execute upload for a session and apply the result to scheduler state.
     */
    suspend fun executeUpload(sessionId: String): ExecutionResult {
        // All manifest handling happens inside uploadSession; this method only forwards the
        // outcome, making one manager call or none for each ExecutionResult kind.
        val result = uploadSession(sessionId)

        // Apply result to scheduler state
        val uploadManager = UploadManager.getInstance()

        when (result) {
            is ExecutionSuccess -> {
                if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                    com.uxcam.screenaction.log.Verbose.debugEnabled) {
                    try {
                        com.uxcam.screenaction.log.Verbose.logInternal(
                            "[EXECUTOR] Upload successful for session $sessionId (data=${result.dataUploaded}, video=${result.videoUploaded})",
                            com.uxcam.screenaction.log.Verbose.LogLevel.DEBUG,
                            com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Success and Failure2 both go to onUploadResultAsync, differing in the success
                // flag and error message, with the progress flags passed along unchanged.
                uploadManager.onUploadResultAsync(
                    true,
                    sessionId,
                    result.dataUploaded,
                    result.videoUploaded,
                    null
                )
            }
            is Failure2 -> {
                if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                    com.uxcam.screenaction.log.Verbose.debugEnabled) {
                    try {
                        com.uxcam.screenaction.log.Verbose.logInternal(
                            "[EXECUTOR] Upload failed for session $sessionId: ${result.errorMessage}",
                            com.uxcam.screenaction.log.Verbose.LogLevel.WARNING,
                            com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                uploadManager.onUploadResultAsync(
                    false,
                    sessionId,
                    result.dataUploaded,
                    result.videoUploaded,
                    result.errorMessage
                )
            }
            is TerminalFailure -> {
                if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                    com.uxcam.screenaction.log.Verbose.debugEnabled) {
                    try {
                        com.uxcam.screenaction.log.Verbose.logInternal(
                            "[EXECUTOR] Terminal failure for session $sessionId: ${result.reason}",
                            com.uxcam.screenaction.log.Verbose.LogLevel.WARNING,
                            com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Only the reason is forwarded for a terminal failure; progress from a partially
                // finished upload is not passed on.
                uploadManager.onSessionTerminal(sessionId, result.reason)
            }
            is SkippedSession -> {
                if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                    com.uxcam.screenaction.log.Verbose.debugEnabled) {
                    try {
                        com.uxcam.screenaction.log.Verbose.logInternal(
                            "[EXECUTOR] Upload skipped for session $sessionId: ${result.reason}",
                            com.uxcam.screenaction.log.Verbose.LogLevel.DEBUG,
                            com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Deferral forwards dataUploaded so a completed DATA phase is reported together
                // with the skip.
                uploadManager.deferUploadAsync(sessionId, result.reason, result.dataUploaded)
            }
            is SessionNotReady -> {
                // A not-ready session gets no manager call at all, only this log line.
                if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                    com.uxcam.screenaction.log.Verbose.debugEnabled) {
                    try {
                        com.uxcam.screenaction.log.Verbose.logInternal(
                            "[EXECUTOR] Session $sessionId not ready: ${result.message}",
                            com.uxcam.screenaction.log.Verbose.LogLevel.DEBUG,
                            com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            is InvalidSessionInput -> {
                // A blank ID makes no manager call either, and nothing was read or written for it.
                if (com.uxcam.screenaction.log.Verbose.verboseEnabled &&
                    com.uxcam.screenaction.log.Verbose.debugEnabled) {
                    try {
                        com.uxcam.screenaction.log.Verbose.logInternal(
                            "[EXECUTOR] Invalid input for session $sessionId: Session ID is blank",
                            com.uxcam.screenaction.log.Verbose.LogLevel.WARNING,
                            com.uxcam.screenaction.log.Verbose.LogTag.DEFAULT
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // The same result is returned after the matching manager call, if any, has been made.
        return result
    }
}
