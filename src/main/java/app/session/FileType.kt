package app.session

import java.io.File

/** The kinds of file a session uploads, each to its own section of the verify data's "s3". */
enum class FileType {
    VIDEO,
    DATA,
    ICON,
    BUNDLE,
    DEBUG_LOG;

    /** Whether a file of this name is of this type, by the same filter the upload router uses. */
    fun matches(fileName: String): Boolean {
        val file = File(fileName)
        return when (this) {
            VIDEO -> FileNameMapper(file)
            DATA -> FileNameKeyMapper(file)
            ICON -> IconFileFilter(file)
            BUNDLE -> BundleZipFileFilter(file)
            DEBUG_LOG -> DebugLogFileFilter(file)
        }
    }
}
