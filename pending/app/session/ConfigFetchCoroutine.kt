package app.session

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Sends verification success event with cached verification data.
 */
private suspend fun sendVerifiedSettings(
    byteBufferPool: EventBuffer,
    token: String,
    setting: VerifiedSettings,
    cachedVerification: Ref.ObjectRef<VerificationSuccess?>
) {
    // Both emits need cachedVerification set. A null element throws before anything is emitted.
    byteBufferPool.events.emit(VerificationSucceeded(token, setting.sessionId, setting, cachedVerification.element!!.metadata.isOfflineSession))
    // The settings update is emitted only when a raw response was cached.
    cachedVerification.element!!.rawResponse?.let {
        byteBufferPool.events.emit(SettingsUpdateRequested(it, setting))
    }
}
