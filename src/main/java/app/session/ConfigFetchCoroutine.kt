/*
 * Emits a verification success event, then a settings update request on the same stream, but only
 * when a raw response was cached.
 */
package app.session

import org.json.JSONObject

/**
 * Sends verification success event with cached verification data.
 */
internal suspend fun EventBuffer.onConfigFetched(
    token: String,
    setting: VerifiedSettings,
    cachedVerification: VerificationSuccess
) {
    val byteBufferPool = this
    byteBufferPool.events.emit(VerificationSucceeded(token, setting.sessionId, setting, cachedVerification.metadata.isOfflineSession))
    cachedVerification.rawResponse?.let {
        byteBufferPool.events.emit(SettingsUpdateRequested(it, setting))
    }
}
