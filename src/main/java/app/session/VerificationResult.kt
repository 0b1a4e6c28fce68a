package app.session

import org.json.JSONObject

/**
 * How a verify call ended: [VerificationSuccess] (live, or cached settings as a fallback) or
 * [VerificationError]. Callers also name it VerificationResponse.
 */
sealed class VerificationResult

/**
 * Verified settings with the upload tokens and metadata of the response; [rawResponse] is the
 * server's JSON and is null for a cache fallback. Callers also name it CachedVerification.
 */
data class VerificationSuccess(
    val settings: VerifiedSettings,
    val uploadTokens: UploadTokens?,
    val metadata: VerificationMetadata,
    val rawResponse: JSONObject?
) : VerificationResult()
