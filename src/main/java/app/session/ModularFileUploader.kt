/*
 * Uploads one session file, or fans a session folder out to one uploader per child, to storage
 * described by a JSON config, first deciding from the network type and mobile-data limits whether
 * to upload and whether to send only text data files. A call to start or uploadFile sets the
 * shared mutable fields context and file, and every later step reads them, so each instance serves
 * one file at a time. Uploads go either through an uploader picked by UploadRouter or through a
 * multipart POST built by buildPayload, buildRequest, sendRequest and handleResponse. Every
 * outcome ends in a success or failure handler that removes the path's listener from callbacks
 * before invoking it, so a listener fires at most once. Cancellation requests are kept in shared
 * preferences and resolved by background jobs.
 */
package app.session

import android.content.Context
import android.text.TextUtils
import com.uxcam.screenaction.log.Verbose
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Most members read file and context with !!, so start or uploadFile must run before the other
 * public methods are called.
 */
internal class ModularFileUploader(
    public val networkProvider: NetworkTypeProvider,
    public val fileStore: FileUtils,
    public val connectivityHelper: UploadPolicyChecker,
    public val dataPolicy: DataPolicy,
    networkUsage: NetworkUsageContext?,
    public val fileTracker: FileTracker,
    configProvider: JsonHolder?
) {

    /**
     * Overwritten on each start or uploadFile call; recordMobileDataUsage, startCancelSession and
     * the mobile-data decision need it non-null.
     */
    public var context: Context? = null
    public var file: File? = null

    /**
     * When null or empty, cancelSession and deleteIfCancelled fall back to the id read from the
     * session folder's manifest, but cancelIfRequested dereferences it directly.
     */
    public var sessionId: String? = null
    /**
     * Set by upload3 just before uploading and compared with the returned ETag in handleCallback;
     * while it is null no upload counts as verified.
     */
    public var md5: String? = null
    /**
     * Built by buildPayload; handleResponse reads its successActionStatus to decide which HTTP
     * code means success.
     */
    public var payload: FileUploadPayload? = null
    /**
     * Created lazily on the first upload together with httpUploader, then reused for later uploads
     * by this instance.
     */
    public var s3Uploader: UploadRouter? = null
    public var httpUploader: HttpClientHolder? = null

    /**
     * Config JSON for uploads; when its json is null, callers fall back to the s3 object in the
     * service container's session flags.
     */
    public val settings: JsonHolder

    /**
     * Keyed by absolute file path; every outcome path removes the entry before invoking it, so a
     * second outcome for the same path finds nothing.
     */
    public val callbacks = ConcurrentHashMap<String, FileUploadListener>()

    /**
     * Only logged and copied to child uploaders; it does not change the upload path.
     */
    public var offline: Boolean = false

    init {
        // A missing config provider becomes an empty JsonHolder, so settings is never null, though
        // its json may be.
        this.settings = configProvider ?: JsonHolder()
    }

    /**
     * Passed on to child uploaders, so the whole folder tree shares one usage tracker.
     */
    public val networkUsage: NetworkUsageContext = networkUsage ?: NetworkUsageContext(networkProvider, connectivityHelper)

    /**
     * Entry point that registers the path with the tracker before anything else, so every exit
     * below has to untrack it or leave it pending.
     */
    public fun start(context: Context?, file: File) {
        fileTracker.addPath(file)
        this.context = context
        this.file = file

        // An active session file is not uploaded: pending cancellations are flushed, the whole
        // parent folder is deleted and a synthetic 204 success is reported. This branch requires a
        // non-null context.
        if (SessionFiles.isActiveSessionFile(file)) {
            cancelPendingSessions(SharedPrefsWriter(context!!))
            (fileTracker as FileTracker).pendingPaths.remove(file.absolutePath)
            FileUtils.deleteQuietly(file.parentFile)
            notifyCallback(UploadSuccess(204, null, emptyMap()))
            return
        }

        uploadFile(context, file)
    }

    /**
     * Runs the full decision chain for one file or folder. A missing config only untracks the
     * path, and an unreadable file only logs, so neither path notifies a listener.
     */
    public fun uploadFile(context: Context?, file: File?) {
        this.context = context
        this.file = file

        // Config lookup order: this uploader's settings first, then the service container's s3
        // flags.
        val cfg = settings.json ?: ServiceContainer.getInstance().sessionConfigFlags?.s3
        if (cfg == null) {
            (fileTracker as FileTracker).pendingPaths.remove(file!!.absolutePath)
            return
        }

        if (file!!.exists() && file.canRead()) {

            // If the type cannot be resolved, the resolver's exception is treated as "not
            // auxiliary" and the file goes through the normal path.
            val isAuxiliaryFile = try {
                val fileType = FileTypeResolver.resolveFileType(file.name)
                AuxiliaryFileTypes.types.contains(fileType)
            } catch (_: Exception) {
                false
            }

            // Auxiliary types skip the network decision, the cancellation checks and the text-only
            // restriction, and go straight to AuxiliaryFileUploader.
            if (isAuxiliaryFile) {
                val auxConfig = settings.json ?: ServiceContainer.getInstance().sessionConfigFlags?.s3
                if (auxConfig == null) {
                    val logMessage = "[#status#] #method#"
                        .replace("#method#", "Auxiliary File Upload: missing S3 payload")
                        .replace("#status#", "FAIL")
                    UxLogger.logError(
                        logMessage,
                        mapOf("file_name" to this.file!!.absolutePath)
                    )
                    fileTracker.removePath(this.file!!)
                } else {
                    if (s3Uploader == null) {
                        if (httpUploader == null) {
                            httpUploader = HttpClientHolder()
                        }
                        s3Uploader = UploadRouter(httpUploader!!)
                    }
                    // Both outcomes are routed to the same handlers as the main upload, so MD5
                    // verification and listener removal work the same way.
                    AuxiliaryFileUploader(networkProvider, settings, s3Uploader!!)
                        .upload2(this.file!!, auxConfig, object : FileUploadListener {
                            override fun onSignal(callbackPayload: UploadSuccess) {
                                handleCallback(callbackPayload)
                            }

                            override fun onPayload(failure: FailureResponse) {
                                handleCallback(this@ModularFileUploader, failure)
                            }
                        })
                }
                return
            }

            // Requires a non-null context, because the decision reads the network type and shared
            // preferences.
            val decision = decideMobileDataUpload(context!!, file)

            val logMessage = "[#status#] #method#"
                .replace("#method#", "Upload decision made")
                .replace("#status#", "START")
            UxLogger.logInfo(
                logMessage,
                mapOf(
                    "site_of_error" to "ModularFileUploader::upload()",
                    "decision" to decision.shouldUpload.toString(),
                    "text_only" to decision.textFilesOnly.toString(),
                    "reason" to decision.reason
                )
            )

            // The order matters. A cancel marker is handled first and deletes everything. A folder
            // is then fanned out to child uploaders and is not uploaded itself. Only a single file
            // then faces the text-only restriction and the cancelled-session check, and other
            // pending cancellations are flushed before the upload starts.
            if (decision.shouldUpload) {
                try {
                    val preferenceHelper = SharedPrefsWriter(this.context!!)
                    if (!cancelIfRequested(preferenceHelper)) {
                        if (!uploadAuxiliaryFiles()) {
                            checkDataRestriction(decision.textFilesOnly)
                            if (!deleteIfCancelled(preferenceHelper)) {
                                cancelPendingSessions(preferenceHelper)
                                upload3()
                            }
                        }
                    }
                } catch (e: MobileDataRestrictedException) {
                    // The restriction is reported as a retriable SKIPPED failure, not thrown, so
                    // the file can be sent later under a better network.
                    val failure = FailureResponse(null, e.message, ErrorCategory.SKIPPED, true, null, null, emptyMap(), null)
                    this.file?.let { callbacks.remove(it.absolutePath) }?.onPayload(failure)
                } catch (e: Exception) {
                    // Any other failure untracks the path and propagates, wrapped, to the caller.
                    fileTracker.removePath(this.file!!)
                    throw RuntimeException("Upload process failed", e)
                }
            } else {
                (fileTracker as FileTracker).pendingPaths.remove(file.absolutePath)
                val failure = FailureResponse(null, decision.reason, ErrorCategory.SKIPPED, true, null, null, emptyMap(), null)
                this.file?.let { callbacks.remove(it.absolutePath) }?.onPayload(failure)
            }
        } else {
            val logMessage = "[#status#] #method#"
                .replace("#method#", "file doesn't exist")
                .replace("#status#", "START")
            UxLogger.logInfo(
                logMessage,
                mapOf(
                    "site_of_error" to "ModularFileUploader::upload()",
                    "file_path" to file.absolutePath
                )
            )
        }
    }

    /**
     * Maps the network type to a decision. On mobile, a per-session override allows everything;
     * otherwise the service container's flags pick the rule, so those flags must be loaded.
     */
    private fun decideMobileDataUpload(context: Context, file: File): UploadDecision {
        val connectionType = networkUsage.networkProvider.currentNetworkType(context)
        return when (connectionType) {
            NetworkType.WIFI -> UploadDecision(
                shouldUpload = true,
                textFilesOnly = false,
                reason = "WiFi connection available"
            )
            NetworkType.MOBILE -> {
                val sharedPref = context.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                // The key is suffixed with the session folder's name, for example
                // "..._setting_abc" for a file in folder abc; handleCallback removes it once that
                // folder is emptied.
                val overrideKey = "override_mobile_data_data_only_setting_${file.parentFile?.name ?: ""}"
                if (sharedPref?.getBoolean(overrideKey, false) == true) {
                    UploadDecision(
                        shouldUpload = true,
                        textFilesOnly = false,
                        reason = "Mobile data override enabled for session"
                    )
                } else {
                    val config = ServiceContainer.getInstance().sessionConfigFlags!!
                    // With enabled set, mobile uploads are always allowed but limited to data
                    // files, whatever the usage is.
                    if (config.enabled) {
                        UploadDecision(
                            shouldUpload = true,
                            textFilesOnly = true,
                            reason = "Mobile data restricted to text files only"
                        )
                    } else if (config.active && config.count > 0) {
                        val withinTextOnlyLimit = networkUsage.dataUsageTracker.canUpload(context, file)
                        UploadDecision(
                            shouldUpload = true,
                            textFilesOnly = !withinTextOnlyLimit,
                            reason = if (withinTextOnlyLimit) "Below mobile data limit" else "Above mobile data limit, text only"
                        )
                    } else {
                        // With no text-only rule, the limit becomes all or nothing: over it,
                        // nothing is uploaded.
                        if (networkUsage.dataUsageTracker.canUpload(context, file)) {
                            UploadDecision(
                                shouldUpload = true,
                                textFilesOnly = false,
                                reason = "Mobile data usage within limits"
                            )
                        } else {
                            UploadDecision(
                                shouldUpload = false,
                                textFilesOnly = false,
                                reason = "Mobile data usage exceeds limits"
                            )
                        }
                    }
                }
            }
            NetworkType.NONE -> UploadDecision(
                shouldUpload = false,
                textFilesOnly = false,
                reason = "No network connection available"
            )
        }
    }

    /**
     * Returns false when listing file gives null or nothing, so the caller uploads file itself.
     * Otherwise it starts a fresh uploader for each child except ".usid" files and returns true,
     * even if every child was skipped.
     */
    public fun uploadAuxiliaryFiles(): Boolean {
        val files = FileUtils.listFiles(file!!)
        if (files.isNullOrEmpty()) return false

        for (child in files) {
            if (!child.name.endsWith(".usid")) {
                // The child shares this uploader's providers, tracker, usage context and settings,
                // but has its own file, context, md5, payload and callbacks map.
                val childUploader = ModularFileUploader(
                    this.networkProvider,
                    this.fileStore,
                    this.connectivityHelper,
                    this.dataPolicy,
                    this.networkUsage,
                    this.fileTracker,
                    this.settings,
                )
                childUploader.offline = offline
                childUploader.uploadFile(context, child)
            }
        }
        return true
    }

    @Throws(MobileDataRestrictedException::class)
    public fun checkDataRestriction(textFilesOnly: Boolean) {
        if (textFilesOnly && !file!!.name.startsWith("data")) {
            fileTracker.removePath(file!!)
            throw MobileDataRestrictedException()
        }
    }

    /**
     * Looks for a child named like "cancel_session-<reason>". When one is found, it records the
     * cancellation, deletes this file or folder and launches the cancel job, returning true so no
     * upload happens.
     */
    public fun cancelIfRequested(preferenceHelper: SharedPrefsWriter): Boolean {
        val files = FileUtils.listFiles(file!!)

        val cancelFile: File? = files?.firstOrNull { child ->
            child.name.startsWith("cancel_session")
        }

        if (cancelFile == null) {
            return false
        }
        // The reason is the second dash-separated part, so "cancel_session-3" gives 3.
        val cancelReason = cancelFile.name.split("-")[1].toInt()
        preferenceHelper.addCancelSessionId(sessionId!!, cancelReason)
        FileUtils.deleteQuietly(file!!)
        startCancelSession(sessionId!!, preferenceHelper, cancelReason)
        return true
    }

    /**
     * Relaunches cancellations that are still stored. Entries marked -2 already have a job in
     * flight (startCancelSession writes that mark) and are skipped; a failure for one id does not
     * stop the others.
     */
    public fun cancelPendingSessions(preferenceHelper: SharedPrefsWriter) {
        val sessionMap = preferenceHelper.getCancelSessionIDsWithCancelledReason()
            .filter { it.key.isNotEmpty() && it.value != -2 }
        for ((sessId, reason) in sessionMap) {
            try {
                startCancelSession(sessId, preferenceHelper, reason)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Tries the router's matching uploader first and returns at once when one is found; otherwise
     * it falls back to the multipart form POST described by the config.
     */
    public fun upload3() {
        try {
            // Reads the whole file to hash it before sending, so verification compares against the
            // bytes as they were at upload time.
            this.md5 = file?.md5
            val cfg = settings.json ?: ServiceContainer.getInstance().sessionConfigFlags?.s3
            if (cfg != null) {
                if (s3Uploader == null) {
                    if (httpUploader == null) {
                        httpUploader = HttpClientHolder()
                    }
                    s3Uploader = UploadRouter(httpUploader!!)
                }
                s3Uploader?.findUploader(file!!)?.let {
                    it.upload(file!!, cfg, object : FileUploadListener {
                        override fun onSignal(callbackPayload: UploadSuccess) {
                            handleCallback(callbackPayload)
                        }

                        override fun onPayload(failure: FailureResponse) {
                            handleCallback(this@ModularFileUploader, failure)
                        }
                    })
                    return
                }
            }

            // False means buildPayload deleted an icon that had no upload URL; nothing is sent and
            // no listener is notified.
            if (!buildPayload(cfg!!)) return

            logUploadStart()

            val request = buildRequest(payload!!)
            sendRequest(request)

        } catch (e: Exception) {
            // Any failure, including an IOException from a non-success response, untracks the path
            // and propagates wrapped.
            fileTracker.removePath(file!!)
            throw RuntimeException("Upload failed", e)
        }
    }

    @Throws(Exception::class)
    public fun buildPayload(cfg: JSONObject): Boolean {
        val type = FileTypeResolver.resolveFileType(file!!.name)
        val info = when (type) {
            FileType.VIDEO -> FileUploadInfo(file!!.extension, "video",
                if (file!!.extension.endsWith("zip", ignoreCase = true)) "application/zip" else "video/mp4")
            FileType.DATA -> FileUploadInfo(file!!.extension, "data",
                if (file!!.extension.endsWith("zip", ignoreCase = true)) "application/zip" else "text/plain")
            FileType.ICON -> FileUploadInfo(file!!.extension, "icon", "image/png")
            FileType.BUNDLE -> FileUploadInfo(file!!.extension, "bundle", "application/zip")
            FileType.DEBUG_LOG -> FileUploadInfo(file!!.extension, "sdklogs", "text/plain")
        }

        // A missing section, url or body gives empty values rather than an exception, so a bad
        // config shows up later as an empty URL.
        val uploadConfig = cfg.optJSONObject(info.responseJsonKey) ?: JSONObject()
        val remoteUrl = uploadConfig.optString("url")
        val body = uploadConfig.optJSONObject("body") ?: JSONObject()
        val successActionStatus = body.optString("success_action_status")
        // Any "file" field from the config is dropped because buildRequest appends the real file
        // part itself.
        body.remove("file")

        val key = body.optString("key")
        // A key with no dot gets the file's extension appended, so "s/abc" becomes "s/abc.zip"; a
        // key that contains a dot anywhere is left unchanged.
        body.put("key", if (!key.contains(".")) "$key.${info.extension}" else key)

        payload = FileUploadPayload(info.contentType, body, remoteUrl, successActionStatus)

        // An icon with no upload URL is deleted rather than uploaded.
        if (type == FileType.ICON && remoteUrl.isEmpty()) {
            file!!.safeDelete()
            return false
        }
        return true
    }

    /**
     * Copies every config body field into the multipart form, then adds the file part after them,
     * since S3 form POSTs read fields placed before the file.
     */
    public fun buildRequest(wh: FileUploadPayload): Request {
        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)

        val params = wh.params
        val iterator = params.keys()
        while (iterator.hasNext()) {
            try {
                val key = iterator.next()
                // A field that fails getString is logged and left out; the remaining fields are
                // still added.
                builder.addFormDataPart(key, params.getString(key))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        builder.addFormDataPart("file", "X", RequestBody.create(wh.contentType.toMediaTypeOrNull(), file!!))

        return Request.Builder().url(wh.url).post(builder.build()).build()
    }

    @Throws(IOException::class)
    public fun sendRequest(request: Request) {
        // The call runs synchronously on the calling thread, and use closes the response once
        // handleResponse returns or throws.
        val call = NetworkTypeProvider.networkTypeLazy.value.newCall(request)
        try {
            call.execute().use { response ->
                handleResponse(response)
            }
        } catch (e: IOException) {
            // Also catches the IOException that handleResponse throws for a failed status, so
            // failed statuses are logged here too and rethrown.
            val logMessage = "[#status#] #method#"
                .replace("#method#", "File Upload: failure")
                .replace("#status#", "FAIL")
            UxLogger.logError(
                logMessage,
                mapOf("error" to e.message)
            )
            throw e
        }
    }

    /**
     * Success is exact when the config gives success_action_status, so "201" makes only 201 a
     * success and a 200 a mismatch. An empty or non-numeric value falls back to any 2xx code.
     */
    public fun handleResponse(response: Response) {
        val expectedCode = payload?.successActionStatus?.let {
            if (!TextUtils.isEmpty(it)) it.toIntOrNull() else null
        }

        val isSuccess = expectedCode?.let { response.code == it } ?: response.isSuccessful

        if (isSuccess) {
            // For a header name that repeats, only one value is kept.
            val headers = HashMap<String, String?>()
            for (name in response.headers.names()) {
                headers[name] = response.headers[name]
            }
            // Success still has to pass the ETag/MD5 check in handleCallback, which can throw.
            handleCallback(
                UploadSuccess(
                    responseCode = response.code,
                    etag = response.header("ETag"),
                    responseHeaders = headers
                )
            )
            return
        }

        // An empty reason phrase becomes, for example, "HTTP 404". A body that cannot be read
        // becomes "".
        val message = response.message.ifEmpty { "HTTP ${response.code}" }
        val responseBody = try {
            response.body?.string().orEmpty()
        } catch (e: Exception) {
            ""
        }
        val headers = HashMap<String, String?>()
        for (name in response.headers.names()) {
            headers[name] = response.headers[name]
        }
        val failure = FailureResponse(
            response.code,
            message,
            if (response.code >= 500) ErrorCategory.SERVER else ErrorCategory.CLIENT,
            response.code >= 500 || response.code == 429,
            null,
            responseBody,
            headers,
            response.request.url.toString()
        )
        // The listener is notified before the throw, so the caller gets both the callback and the
        // exception.
        reportFailure(failure)

        val errMsg = if (expectedCode != null && response.code != expectedCode) {
            String.format("Upload response code mismatch: expected %d but got %d", expectedCode, response.code)
        } else {
            "Upload failed with response code: ${response.code}"
        }
        throw IOException(errMsg)
    }

    public fun logUploadStart() {
        val logMessage = "[#status#] #method#"
            .replace("#method#", "File Upload: start upload")
            .replace("#status#", "START")
        UxLogger.logInfo(
            logMessage,
            mapOf(
                "file_name" to file!!.absolutePath,
                "file_size" to "${if (file!!.exists()) file!!.length() else 0}",
                "is_offline_session" to "$offline",
                "md5" to md5
            )
        )
    }

    /**
     * Stores the -2 mark before launching so cancelPendingSessions will not start a second job for
     * the same id. If launching fails, including on a null context, the mark is removed so a later
     * pass can retry.
     */
    public fun startCancelSession(backendSessionId: String, preferenceHelper: SharedPrefsWriter, reason: Int) {
        try {
            preferenceHelper.addCancelSessionId(backendSessionId, -2)
            val ctx = context
            val function0 = { onCancelSuccess(backendSessionId, preferenceHelper) }
            val function1 = { err: Exception -> onFailure(backendSessionId, preferenceHelper, err) }
            val jobContext = ctx!!
            AppScope.scope.launch {
                // The job reports back through onCancelSuccess or onFailure, which run on whatever
                // thread the job uses.
                CancelSessionJob(jobContext, reason, backendSessionId, function0, function1).run()
            }
        } catch (e: Exception) {
            preferenceHelper.removeCancelSessionId(backendSessionId)
        }
    }

    public fun onCancelSuccess(backendSessionId: String, preferenceHelper: SharedPrefsWriter) {
        // Clears the preference entries for the id, and deletes this uploader's file only when the
        // ids match.
        cancelSession(backendSessionId, preferenceHelper)
        Verbose.i({ "Successfully Cancelled Session" }, Verbose.LogTag.SESSION_UPLOAD)
        val logMessage = "[#status#] #method#"
            .replace("#method#", "File Cancelled: success")
            .replace("#status#", "SUCCESS")
        UxLogger.logInfo(
            logMessage,
            mapOf(
                "file_name" to file!!.absolutePath,
                "is_offline" to "$offline"
            )
        )
    }

    /**
     * The failure is logged in every case; the session is cleaned up only when the exception is
     * not a ValidationException.
     */
    public fun onFailure(backendSessionId: String, preferenceHelper: SharedPrefsWriter, e: Exception) {
        // Don't delete files or remove from preferences for validation failures.
        if (e !is ValidationException) {
            cancelSession(backendSessionId, preferenceHelper)
        }
        reportCancelFailure(e.toString())
    }

    /**
     * Deletes this uploader's file only when it belongs to the session backendSessionId names.
     */
    public fun cancelSession(backendSessionId: String, preferenceHelper: SharedPrefsWriter) {
        // Falls back to the manifest id when sessionId is null or empty. A file from another
        // session is kept, but that session's preference entries are still cleared below.
        val ownSessionId = sessionId?.takeIf { it.isNotEmpty() } ?: file?.resolveSessionId()
        if (backendSessionId == ownSessionId) {
            FileUtils.deleteQuietly(file!!)
            fileTracker.removePath(file!!)
        }
        // Both preference entries for the id are removed whether or not a local file matched.
        preferenceHelper.removeCancelSessionId(backendSessionId)
        preferenceHelper.removeSessionData(backendSessionId)
        Verbose.i({ "cancel session deleted from preference" }, Verbose.LogTag.SESSION_UPLOAD)
    }

    public fun reportCancelFailure(error: String) {
        Verbose.i({ "Failed to Cancel Session" }, Verbose.LogTag.SESSION_UPLOAD)
        val logMessage = "[#status#] #method#"
            .replace("#method#", "File Cancelled: failed")
            .replace("#status#", "FAIL")
        UxLogger.logError(
            logMessage,
            mapOf(
                "file_name" to file!!.absolutePath,
                "is_offline" to "$offline",
                "error" to error
            )
        )
    }

    /**
     * Returns true, after untracking and deleting this file, when its session id is among the
     * stored cancellations, whatever the stored reason, -2 included. It returns false when no id
     * can be resolved.
     */
    public fun deleteIfCancelled(preferenceHelper: SharedPrefsWriter): Boolean {
        val cancellations = preferenceHelper.getCancelSessionIDsWithCancelledReason()
        val targetSessionId = sessionId?.takeIf { it.isNotEmpty() } ?: file?.let { it.resolveSessionId() }

        if (targetSessionId.isNullOrEmpty()) {
            return false
        }
        if (!cancellations.containsKey(targetSessionId)) return false

        val reason = cancellations[targetSessionId]
        Verbose.i({ "[UPLOAD-FLOW] Session $targetSessionId cancelled (reason=$reason), deleting files" }, Verbose.LogTag.SESSION_UPLOAD)
        fileTracker.removePath(file!!)
        FileUtils.deleteQuietly(file!!)
        return true
    }

    /**
     * Errors, including a null file, are swallowed so this can run from finally blocks and failure
     * handlers.
     */
    public fun releaseTracking() {
        try {
            fileTracker.removePath(file!!)
        } catch (_: Throwable) {}
    }

    public companion object {
        @JvmStatic
        public fun handleCallback(uploader: ModularFileUploader, failure: FailureResponse) {
            when (failure.failureKind) {
                ErrorCategory.CONFIG -> {
                    try {
                        val logMessage = "[#status#] #method#"
                            .replace("#method#", "File Upload: config failure")
                            .replace("#status#", "FAIL")
                        UxLogger.logError(
                            logMessage,
                            mapOf(
                                "file_name" to (uploader.file?.absolutePath ?: "unknown"),
                                "error" to failure.errorMessage
                            )
                        )
                        // A resolver failure or a null file here is swallowed so the listener is
                        // still notified.
                        val fileType = FileTypeResolver.resolveFileType(uploader.file!!.name)
                        if (fileType == FileType.ICON) {
                            uploader.file?.safeDelete()
                        }
                    } catch (_: Throwable) {
                    }
                    uploader.releaseTracking()
                    uploader.file?.let { uploader.callbacks.remove(it.absolutePath) }?.onPayload(failure)
                }
                else -> {
                    try {
                        uploader.reportFailure(failure)
                    } finally {
                        uploader.releaseTracking()
                    }
                }
            }
        }

        /**
         * Existence is checked and exceptions are swallowed, so this is a no-op for a file that is
         * already gone.
         */
        private fun File.safeDelete() {
            try {
                if (exists()) delete()
            } catch (e: Exception) {}
        }
    }

    /**
     * Verified only when an ETag and md5 are both present and the ETag contains the md5. Contains
     * is used because the ETag is quoted, so "\"abc123\"" matches "abc123". A mismatch throws at
     * once. A missing ETag or md5 reaches the final throw, and the file is kept in both cases.
     */
    public fun handleCallback(success: UploadSuccess) {
        val etag = success.etag
        val fileSize = file?.length() ?: 0L

        val s3Verified = etag?.let { etagValue ->
            md5?.let { fileMd5 ->
                if (etagValue.contains(fileMd5)) {
                    true
                } else {
                    val logMsg = "[#status#] #method#".replace("#method#", "File Upload: MD5 validation failed").replace("#status#", "FAIL")
                    UxLogger.logError(logMsg, mapOf("file_name" to (file?.absolutePath ?: "unknown"), "expected_md5" to fileMd5, "s3_etag" to etagValue))
                    throw IOException("Upload integrity check failed: ETag does not match MD5")
                }
            } ?: false
        } ?: false

        // Runs whenever the mismatch check did not throw, so usage is counted even when
        // verification is then refused.
        recordMobileDataUsage(fileSize)

        if (s3Verified) {
            FileUtils.deleteQuietly(file!!)

            file!!.parentFile?.let { parent ->
                // Clean up the session folder once no data files are left in it
                val remainingFiles = parent.listFiles()
                if (!remainingFiles.isNullOrEmpty()) {
                    val hasRemainingData = remainingFiles.any { f ->
                        val name = f.name
                        "upload_manifest.json" != name &&
                        !name.endsWith(".usid") &&
                        (FileNameProvider.isDataFile(name) ||
                         FileNameProvider.isVideoFile(name) ||
                         FileNameProvider.isBundleFile(name) ||
                         "bundle.zip" == name ||
                         "UXCamDebugLog.log" == name)
                    }
                    // Once nothing uploadable is left, the session's preference entries, including
                    // the mobile-data override, are removed, and then the rest of the folder and
                    // the folder itself are deleted.
                    if (!hasRemainingData) {
                        val sessionId = parent.resolveSessionId()
                        if (sessionId.isNotEmpty()) {
                            val prefs = context?.getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE)
                            prefs?.edit()?.remove(sessionId)?.apply()
                            prefs?.edit()?.remove("override_mobile_data_data_only_setting_${parent.name}")?.apply()
                        }
                        remainingFiles.forEach { f -> FileUtils.deleteQuietly(f) }
                        FileUtils.deleteQuietly(parent)
                    }
                } else {
                    // An empty or unlistable folder is deleted directly.
                    FileUtils.deleteQuietly(parent)
                }
            }

            val logEvent = SdkEventLogger()
            logEvent.eventTemplate = "[#status#] #method#".replace("#method#", "File Upload: success").replace("#status#", "SUCCESS")
            val fileEvent = logEvent.putString("file_name", file?.absolutePath ?: "unknown")
                .putString("file_size", fileSize.toString())
                .putString("is_offline", offline.toString())
            fileEvent.putString("response_code", "${success.responseCode}")
            fileEvent.putString("md5_validated", "$s3Verified")
            fileEvent.putString("s3_etag", "$etag").send(3)
            // A failing global hook cannot stop the listener from being notified below.
            try {
                com.uxcam.UploadEvents.onFileUploaded()
            } catch (_: Exception) {}
            notifyCallback(success)
        } else {
            // Not verified — do not delete file
            throw IOException("Refusing to delete file - upload integrity not confirmed")
        }
    }

    /**
     * Usage is counted only when both network providers report MOBILE. For example, a stored 1000
     * plus a 500-byte file gives 1500.
     */
    public fun recordMobileDataUsage(length: Long) {
        if (networkProvider.currentNetworkType(context!!) == NetworkType.MOBILE &&
            connectivityHelper.networkManager.currentNetworkType(context!!) == NetworkType.MOBILE) {
            val preferenceHelper = SharedPrefsWriter(context!!)
            val usedSize = preferenceHelper.sharedPreferences?.getLong("mobile_data_used_size", 0L) ?: 0L
            preferenceHelper.setMobileDataUsedSize(usedSize + length)
        }
    }

    /**
     * Logs the failure with any "$" in the file name turned into "/", then notifies and removes
     * the listener. Logging errors are swallowed so the notification always happens.
     */
    public fun reportFailure(failure: FailureResponse) {
        try {
            val fileName = file?.name?.replace("$", "/") ?: "unknown"

            // A response code means the server was reached, so the file's size counts against
            // mobile usage; a failure with no response adds nothing.
            if (failure.responseCode != null) {
                file?.let { recordMobileDataUsage(it.length()) }
            }
            val logEvent = SdkEventLogger()
            logEvent.eventTemplate = "[#status#] #method#"
                .replace("#method#", "File Upload: failed")
                .replace("#status#", "FAIL")
            logEvent.putString("response_code", "${failure.responseCode ?: -1}")
            logEvent.putString("http_response", failure.errorMessage)
                .putString("file_name", fileName)
                .putString("is_offline", offline.toString())
                .putString("url", failure.requestUrl ?: "")
                .putString("response_body", failure.responseBody ?: "")
                .send(1)
        } catch (_: Throwable) {
        }
        file?.let { callbacks.remove(it.absolutePath) }?.onPayload(failure)
    }

    public fun notifyCallback(callbackPayload: UploadSuccess) {
        // Removing the entry before invoking it keeps the success from being delivered twice.
        file?.let { callbacks.remove(it.absolutePath) }?.onSignal(callbackPayload)
    }
}

/** The backend session id stored in the manifest of this session folder (or of the folder holding this file); "" when none. */
private fun File.resolveSessionId(): String =
    BackendSessionStore.readBackendSessionId(if (isDirectory) this else parentFile ?: this).orEmpty()

/** The file's MD5 as lowercase hex, the form S3 puts in the ETag. */
private val File.md5: String
    get() = inputStream().use { input ->
        val digest = MessageDigest.getInstance("MD5")
        // The file is hashed in 8 KB chunks, so large files are never held in memory whole.
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            // read returns -1 only at end of stream; a zero-byte read simply loops again.
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        digest.digest().joinToString("", transform = ByteToHexFormatter)
    }
