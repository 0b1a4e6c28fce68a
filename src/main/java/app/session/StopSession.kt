/*
 * Session state carrying only a flag for skipping the upload.
 */
package app.session

// The stop reason is always BACKGROUND.
data class StopSession(val skipUpload: Boolean) : State() {

    /**
     * Combining the constant reason with skipUpload stays consistent with the generated equals,
     * which compares only skipUpload.
     */
    override fun hashCode(): Int = StopReason.BACKGROUND.hashCode() * 31 + skipUpload.hashCode()

    override fun toString(): String = "StopSession(stopReason=${StopReason.BACKGROUND}, skipUpload=$skipUpload)"
}
