package app.session

/** Hears how one file upload ended. */
interface FileUploadListener {
    fun onSignal(callbackPayload: UploadSuccess)

    fun onPayload(failure: FailureResponse)
}
