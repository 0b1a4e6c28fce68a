/*
 * Logs the result of an auxiliary file upload, then passes the same result on to an optional outer
 * listener. On success it records the file path, response code and etag, and deletes the local
 * file for two of the descriptor's file types. On failure it records the error and whether the
 * upload can be retried.
 */
package app.session

import java.io.File

internal class AuxiliaryUploadCallback(
    private val uploader: AuxiliaryFileUploader,
    private val file: File,
    private val holder: S3Uploader,
    private val listener: FileUploadListener?,
) : FileUploadListener {

    override fun onSignal(result: UploadSuccess) {
        val method = "Auxiliary File Upload: success"
        // The two replacements give "[SUCCESS] Auxiliary File Upload: success".
        val msg = "[#status#] #method#".replace("#method#", method).replace("#status#", "SUCCESS")
        UxLogger.logInfo(
            msg, HashMap<String, Any>().apply {
                put("file_name", file.absolutePath)
                put("response_code", result.responseCode.toString())
                put("etag", result.etag.orEmpty())
            })
        // Files of the third and fourth file types are removed locally once uploaded
        val fileTypeOrdinal = holder.descriptor.fileType.ordinal
        if (fileTypeOrdinal == 2 || fileTypeOrdinal == 3) {
            file.delete()
        }
        // The outer listener is called after logging and any deletion. With no listener, the
        // result stops here.
        listener?.onSignal(result)
    }

    override fun onPayload(result: FailureResponse) {
        val method = "Auxiliary File Upload: failed"
        val msg = "[#status#] #method#".replace("#method#", method).replace("#status#", "FAIL")
        UxLogger.logError(
            msg, HashMap<String, Any>().apply {
                put("file_name", file.absolutePath)
                // A missing response code is logged as "-1".
                put("response_code", result.responseCode?.toString() ?: "-1")
                put("error", result.errorMessage)
                put("retryable", result.isRetryable.toString())
            })
        listener?.onPayload(result)
    }

}
