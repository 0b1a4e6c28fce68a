/*
 * Result of one file upload; terminal and skipped default false.
 */
package app.session

internal data class FileUploadResult(
    val success: Boolean,
    val errorMessage: String?,
    val terminal: Boolean = false,
    val skipped: Boolean = false
)
