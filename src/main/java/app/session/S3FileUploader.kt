/*
 * Hands a file to the upload client unless it is missing, empty or already being uploaded. Empty
 * files are deleted, and so is their directory when that leaves it with no entries. Duplicate
 * uploads are blocked through a process-wide set of absolute paths, and nothing is sent unless
 * debug logging is enabled.
 */
package app.session

import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class S3FileUploader(
    private val s3ConfigResolver: DebugLogSupport,
    private val uploadClient: SessionDependencies
) : ConfigMarker {

    fun upload(file: File) {
        if (!file.exists()) {
            return
        }

        if (file.length() == 0L) {
            if (file.delete()) {
                val parentDir = file.parentFile
                if (parentDir != null) {
                    val remainingFiles = parentDir.listFiles()
                    if (remainingFiles != null && remainingFiles.isEmpty()) {
                        parentDir.delete()
                    }
                }
            }
            return
        }

        val filePath = file.absolutePath
        if (!inFlightPaths.add(filePath)) {
            return
        }

        // The path is released here only because no upload starts. After upload2 is called, this
        // method leaves the path in the set, and FileCleanupCallback receives it.
        val s3Config = if (s3ConfigResolver.isDebugLogEnabled()) s3ConfigResolver.getS3Config()!! else {
            inFlightPaths.remove(filePath)
            return
        }
        val callback = FileCleanupCallback(this, file, filePath)
        uploadClient.uploader.upload2(file, s3Config, callback)
    }

    companion object {
        val inFlightPaths: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
    }
}
