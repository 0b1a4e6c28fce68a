/*
 * Carries the outcome of one artifact upload: overall success, an optional error message, which
 * parts were sent, and the terminal and skipped flags.
 */
package app.session

/**
 * Result of an artifact upload.
 */
internal data class UploadResult(
    val success: Boolean,
    val errorMessage: String?,
    val dataUploaded: Boolean,
    val videoUploaded: Boolean,
    val terminal: Boolean,
    val skipped: Boolean
) {
    /**
     * The text labels this as ArtifactUploadResult rather than the class name.
     */
    override fun toString(): String =
        "ArtifactUploadResult(success=$success, errorMessage=$errorMessage, dataUploaded=$dataUploaded, " +
                "videoUploaded=$videoUploaded, terminal=$terminal, skipped=$skipped)"
}
