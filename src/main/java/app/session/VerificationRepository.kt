/*
 * Holds the inputs for a verification request, and its companion decides whether a cached
 * verification response can still be reused. A cached response counts as valid only when its S3
 * presigned link is unexpired and its optional cancelledSessionUrl carries an expiresOn time still
 * in the future. The S3 expiry is taken as X-Amz-Date plus X-Amz-Expires, less a fifteen-minute
 * margin. Any lookup or parse failure yields false, and invalid or failed checks are logged at
 * levels chosen by the verbose and debug flags.
 */
package app.session

import android.content.Context
import com.uxcam.screenaction.log.Verbose
import org.json.JSONObject
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

internal class VerificationRepository(
    val context: Context,
    verificationRequestBody: DeviceInfoPayload,
    val verifyService: ResourceKeyHasher,

    private val verificationAccessToCore: Context,
    val pendingCounts: StorageStatsScanner
) {
    /**
     * Starts as the request body's payload object and can be replaced later.
     */
    var requestParams: JSONObject = verificationRequestBody.payload

    companion object {
        /**
         * Checks if a cached response is still valid (both S3 and cancel session links are not expired)
         * @param cachedResponse The cached verification response
         * @return true if both S3 presigned URL and cancelledSessionUrl are still valid
         */
        internal fun isCachedResponseValid(cachedResponse: JSONObject): Boolean {
            // Every getJSONObject or getString/getLong call throws on a missing key, so a response
            // lacking data.s3.data.body ends in the catch and returns false.
            return try {
                // Check 1: S3 Presigned URL validity
                val s3Body = cachedResponse.getJSONObject("data")
                    .getJSONObject("s3")
                    .getJSONObject("data")
                    .getJSONObject("body")

                val xAmzDateStr = s3Body.getString("X-Amz-Date")
                val xAmzExpirationParamSeconds = s3Body.getLong("X-Amz-Expires")

                // X-Amz-Date is read as compact UTC such as 20240101T120000Z; text that fails to
                // parse throws and is caught below as invalid.
                val formatDate = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
                formatDate.timeZone = TimeZone.getTimeZone("UTC")
                val dateOfExpirationParamString = formatDate.parse(xAmzDateStr)

                val isS3LinkValid = if (dateOfExpirationParamString == null) {
                    false
                } else {
                    // For X-Amz-Expires 3600, (3600 − 900) × 1000 gives 2,700,000 ms, so the cache
                    // stays valid until 45 minutes after X-Amz-Date. Values under 900 make the
                    // offset negative, putting expiry before the signing time.
                    val adjustedExpirationTimeMillis = 1000 * (xAmzExpirationParamSeconds - (15 * 60))
                    val expiryTime = Date(adjustedExpirationTimeMillis + dateOfExpirationParamString.time)
                    Date().before(expiryTime)
                }

                // Get cancelledSessionUrl (Separate Check)
                val cancelledSessionUrl: String = cachedResponse.getJSONObject("data").optString("cancelledSessionUrl")
                // optString returns an empty string when the key is absent, which sends control to
                // the valid branch.
                val isCancelLinkValid = if (cancelledSessionUrl.isNotEmpty()) {
                    isLinkNotExpired(cancelledSessionUrl)
                } else {
                    true // Treat missing cancel URL as "valid" (not expired)
                }

                val payloadValid = isS3LinkValid && isCancelLinkValid

                // Both flags are still computed and logged separately so the log shows which link
                // caused rejection.
                if (!payloadValid) {
                    val verifyTag = Verbose.LogTag.VERIFY
                    if (Verbose.verboseEnabled) {
                        try {
                            Verbose.logInternal(
                                "[REPO_CACHE_INVALID] S3LinkValid=$isS3LinkValid CancelLinkValid=$isCancelLinkValid Reason=LinksExpired",
                                Verbose.LogLevel.WARNING,
                                verifyTag
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    val defaultTag = Verbose.LogTag.DEFAULT
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "[REPO_CACHE_INVALID] S3 link valid: $isS3LinkValid, Cancel link valid: $isCancelLinkValid",
                                Verbose.LogLevel.DEBUG,
                                defaultTag
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                payloadValid
            } catch (ex: Exception) {
                val verifyTag = Verbose.LogTag.VERIFY
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "[REPO_CACHE_VALIDATION_ERROR] Error=${ex.javaClass.simpleName} Message=${ex.message}",
                            Verbose.LogLevel.WARNING,
                            verifyTag
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val defaultTag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[REPO_CACHE_VALIDATION_ERROR] Failed to validate cached response: ${ex.message}",
                            Verbose.LogLevel.WARNING,
                            defaultTag
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // A failed check is always treated as unusable cache rather than rethrown.
                false
            }
        }

        /**
         * Reads the expiresOn query parameter as epoch seconds and reports whether that time is
         * still in the future.
         */
        private fun isLinkNotExpired(uploadUrl: String): Boolean {
            return try {
                val url = URL(uploadUrl)
                val queryString = url.query
                // A null query, or a pair without "=", throws during splitting or destructuring
                // and yields false; for a pair with extra "=" signs, only the text before the
                // second one is kept as the value.
                val params = queryString.split("&")
                    .map { val (k, v) = it.split("="); k to v }
                    .toMap()

                val expiryString = params["expiresOn"]
                // A missing or non-numeric expiresOn treats the link as expired.
                val expiryTime = expiryString?.toLongOrNull() ?: return false
                val currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                // The comparison is strict, so a link whose expiresOn equals the current second
                // already counts as expired.
                currentTime < expiryTime
            } catch (ex: Exception) {
                false
            }
        }
    }
}
