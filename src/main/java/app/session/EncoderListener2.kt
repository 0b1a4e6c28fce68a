package app.session

/** Hears how one file upload ended. */
interface EncoderListener2 {
    fun onSignal(callbackPayload: UploadSuccess)

    fun onPayload(failure: UploadFailure2)
}
