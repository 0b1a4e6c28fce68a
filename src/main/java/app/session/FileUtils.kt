package app.session

import app.session.BackendSessionStore

import java.io.File

/**
 * File operations with error handling.
 */
object FileUtils {
    /**
     * Delete a directory and all its contents, silently ignoring any failure.
     * Use only when the caller genuinely does not care whether deletion succeeds.
     */
    fun deleteQuietly(directory: File) {
        // Any Exception is swallowed, so partial deletion goes unreported. Errors still propagate.
        try {
            BackendSessionStore.deleteRecursively(directory)
        } catch (_: Exception) {
            // Failures are ignored.
        }
    }

    /**
     * List files in a directory.
     * Returns null if directory doesn't exist or isn't a directory.
     */
    fun listFiles(directory: File): Array<File>? = directory.listFiles()
}
