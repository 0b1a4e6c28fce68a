package app.session

/** The session start gateway as the cancel gateway sees it: it can abort a verification in flight. */
internal interface StartGateway {
    fun cancelVerification()
}
