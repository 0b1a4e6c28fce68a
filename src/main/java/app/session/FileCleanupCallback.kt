package app.session

import java.io.File

/**
 * Deletes the uploaded file (and its parent folder once empty) on success
 * and releases the in-flight key in either case.
 */
class FileCleanupCallback(
    private val storage: S3FileUploader,
    private val file: File,
    private val cacheKey: String,
    private val delegate: FileUploadListener? = null,
) : FileUploadListener {

    override fun onSignal(success: UploadSuccess) {
        if (file.delete()) {
            file.parentFile?.let { parentFolder ->
                if (parentFolder.listFiles()?.isEmpty() == true) {
                    parentFolder.delete()
                }
            }
        }
        // Released after the delete attempt, whether or not it succeeded.
        S3FileUploader.inFlightPaths.remove(cacheKey)
        delegate?.onSignal(success)
    }

    override fun onPayload(failure: FailureResponse) {
        S3FileUploader.inFlightPaths.remove(cacheKey)
        delegate?.onPayload(failure)
    }
}
