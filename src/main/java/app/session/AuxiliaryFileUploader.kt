/*
 * Rejects a missing or zero-length file, finds an uploader for it through a lazily built router,
 * logs a start event and hands the file, its S3 payload and a wrapping callback to that uploader.
 * Any failure before the hand-off is reported at once through listener.onPayload as a
 * non-retryable CONFIG FailureResponse, and nothing further runs.
 */
package app.session

import org.json.JSONObject
import java.io.File
import java.util.HashMap

/**
 * Handles uploads of auxiliary session files: finds the uploader for a file
 * and hands the file and its S3 payload to it.
 */
internal class AuxiliaryFileUploader(
    private val networkManager: SessionMarker,
    s3PayloadProvider: JsonHolder,
    internal val uploaderProvider: UploadRouter?
) {
    /**
     * The router is only built when upload2 first reads uploaderLazy.value, by a
     * LazyUploaderProvider that is given this instance.
     */
    private val uploaderLazy: Lazy<UploadRouter> = lazy(LazyUploaderProvider(this))
    fun upload2(file: File, s3Payload: JSONObject, listener: FileUploadListener) {
        // The existence check must come first, because File.length() returns 0 for a missing file,
        // which would otherwise be reported as empty.
        if (!file.exists()) {
            listener.onPayload(FailureResponse(null, "File does not exist: ${file.absolutePath}", ErrorCategory.CONFIG, false))
            return
        }
        if (file.length() == 0L) {
            listener.onPayload(FailureResponse(null, "File is empty: ${file.absolutePath}", ErrorCategory.CONFIG, false))
            return
        }
        val uploader = uploaderLazy.value.findUploader(file)
        if (uploader == null) {
            listener.onPayload(FailureResponse(null, "No uploader found for file type: ${file.name}", ErrorCategory.CONFIG, false))
            return
        }
        val uploaderProxy = uploader

        val fileType: FileType = uploaderProxy.descriptor.fileType
        // The placeholders are filled in turn, which gives "[START] Auxiliary File Upload: start".
        val message = "[#status#] #method#".replace("#method#", "Auxiliary File Upload: start")
            .replace("#status#", "START")
        val map = HashMap<String, String>()
        map["site_of_error"] = "AuxiliaryFileUploader::upload()"
        map["file_name"] = file.absolutePath
        map["file_size"] = file.length().toString()
        map["file_type"] = fileType.name
        UxLogger.logInfo(message, map)
        // The outcome reaches the listener through AuxiliaryUploadCallback, which holds the file,
        // the uploader and the listener.
        uploaderProxy.upload(file, s3Payload, AuxiliaryUploadCallback(this, file, uploaderProxy, listener))

    }
}
