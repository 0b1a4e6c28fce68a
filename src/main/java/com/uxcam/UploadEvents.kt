package com.uxcam

/**
 * Told by ModularFileUploader each time an upload is verified against its ETag and the file is
 * gone from disk. Nothing in the SDK listens to it yet.
 */
internal object UploadEvents {
    fun onFileUploaded() {}
}
