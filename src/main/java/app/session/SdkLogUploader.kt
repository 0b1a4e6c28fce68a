/*
 * Uploads single files by suspending until a callback registered for the file resumes the caller.
 * It also hands session debug logs to an uploader that is created on first need and cached on the
 * service container.
 */
package app.session

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import kotlin.coroutines.resumeWithException

/** Uploads single files and SDK debug logs. */
class SdkLogUploader {

    internal val modularUploader = run {
        val networkProvider = NetworkTypeProvider()
        val fileStore = FileUtils
        val policyChecker = UploadPolicyChecker(NetworkTypeProvider())
        ModularFileUploader(
            networkProvider,
            fileStore,
            policyChecker,
            DataPolicy(),
            null,
            FileTracker.instance,
            JsonHolder()
        )
    }

    private val fileTracker = FileTracker.instance

    suspend fun uploadFile(
        context: Context,
        file: File
    ): UploadResponse = suspendCancellableCoroutine { continuation ->
        val callback = ResultCallback2(continuation)
        try {
            fileTracker.addPath(file)
            // The callback is stored under the file's absolute path before start runs, so the
            // uploader can find it by that key.
            modularUploader.callbacks[file.absolutePath] = callback
            modularUploader.start(context, file)
        } catch (t: Throwable) {
            // If setup throws, the caller gets the exception, but only while the continuation is
            // still active, so a cancelled or already resumed coroutine is not resumed again.
            if (continuation.isActive) {
                continuation.resumeWithException(t)
            }
        }
    }

    fun uploadSdkLogs(context: Context) {
        val remoteConfig = DebugLogSupport.getS3Config()
        // Does nothing unless a remote config exists and contains an sdklogs entry.
        if (remoteConfig == null || !remoteConfig.has("sdklogs")) return

        val debugLogs = listSessionLogs(
            sessionRoot = java.io.File(
                FileNameProvider.getRootPath(
                    true
                )
            ),
            excludeId = LifecycleManager.instance?.let { it.state.value.name }
        )

        debugLogs.forEach {
            val container = ServiceContainer.getInstance()
            var uploader = container.sdkLogUploadUseCase
            // The uploader is created only when the container has none, then stored there, so
            // later iterations and calls reuse it.
            if (uploader == null) {
                uploader = S3FileUploader(DebugLogSupport, SessionDependencies())
                container.sdkLogUploadUseCase = uploader
            }
            uploader.upload(it)
        }
    }
}
