/*
 * An upload verdict made of a reason and two flags, with value equality over all three fields.
 */
package app.session

class UploadDecision(
    val reason: String,
    val shouldUpload: Boolean,
    val textFilesOnly: Boolean,
) {
    /**
     * Equal only when both flags and the reason match; identity short-circuits to true.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadDecision) return false
        if (shouldUpload != other.shouldUpload) return false
        if (textFilesOnly != other.textFilesOnly) return false
        if (reason != other.reason) return false
        return true
    }

    /**
     * Combines the same three fields as equals, so equal decisions hash alike.
     */
    override fun hashCode(): Int {
        var result = shouldUpload.hashCode()
        result = result * 31 + textFilesOnly.hashCode()
        result = result * 31 + reason.hashCode()
        return result
    }

    override fun toString(): String =
        "UploadDecision(shouldUpload=$shouldUpload, textFilesOnly=$textFilesOnly, reason=$reason)"
}
