package app.session

/**
 * Session result that only carries a local session id and never reports success.
 */
data class NoOpSession(
    override val localSessionId: String,
    val success: Boolean = false,
) : Plan() {
    /**
     * Prints as NoOp rather than the class name, matching the short log form.
     */
    override fun toString(): String = "NoOp(localSessionId=$localSessionId, success=$success)"
}
