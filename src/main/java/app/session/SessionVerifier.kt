/*
 * Creates one verification repository at construction, from the context, a device-info payload, a
 * freshly obtained API service and a storage scanner. verify builds the init payload for an app
 * key, logs it when verbose logging is on, stores it on the repository and returns it.
 */
package app.session

import android.content.Context
import com.uxcam.screenaction.log.Verbose
import org.json.JSONObject

/**
 * Builds the session verification request parameters and hands them
 * to the verification repository.
 */
internal class SessionVerifier(
    context: Context,
    uxConfigRepository: ConfigProvider,
    defaultEnvironmentProvider: DefaultEnvironmentProvider,
    apiServiceProvider: ApiServiceProvider,
    verificationRequestBuilder: RequestBuilder
) {
    private val requestBuilder: RequestBuilder = verificationRequestBuilder
    val verificationClient: VerificationRepository

    init {
        // The repository and the storage scanner share this one context.
        val sessionCore = context
        // apiServiceProvider is invoked only here, once for each verifier.
        verificationClient = VerificationRepository(
            context,
            DeviceInfoPayload(context, defaultEnvironmentProvider, uxConfigRepository),
            apiServiceProvider(),
            sessionCore,
            StorageStatsScanner(sessionCore)
        )
    }

    fun verify(appKey: String): JSONObject {
        val requestParameters = requestBuilder.buildInitPayload(appKey)
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "Session Verification for Application key initiated with Request Parameters: $requestParameters",
                    Verbose.LogLevel.INFO, Verbose.LogTag.VERIFY
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            // If storing the parameters fails, the same parameters are still returned to the
            // caller.
            verificationClient.requestParams = requestParameters
        } catch (e: Exception) {
            // Failure to store the parameters is ignored
        }
        return requestParameters
    }

}
