package app.session

/** Told whether a session start passed verification (SessionStarter.notifyVerification*). */
interface VerificationListener {
    fun onVerificationSuccess()

    fun onVerificationFailed(error: String)
}
