package app.session

import org.json.JSONObject

/** Receives the outcome of one verify call (VerificationRepository2.verify). */
internal interface VerifyResultListener {
    fun onSuccess(
        settings: VerifiedSettings,
        sessionConfig: VerificationMetadata,
        uploadTokens: UploadTokens?,
        rawResponse: JSONObject
    )

    fun onFailure(failure: VerificationError)
}
