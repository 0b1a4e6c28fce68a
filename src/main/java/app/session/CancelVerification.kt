package app.session

/** [Plan] variant that cancels the verification of a local session. */
data class CancelVerification(override val localSessionId: String) : Plan()
