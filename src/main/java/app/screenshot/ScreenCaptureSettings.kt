package app.screenshot

/** The capture switches a start's config sets: the improved screen capture and honouring FLAG_SECURE windows. */
class ScreenCaptureSettings {
    @Volatile
    var isImprovedScreenCaptureEnabled = false
        private set

    @Volatile
    var honorFlagSecure = false
        private set

    fun setImprovedScreenCaptureEnabled(enabled: Boolean) {
        isImprovedScreenCaptureEnabled = enabled
    }

    fun setHonorFlagSecure(honor: Boolean) {
        honorFlagSecure = honor
    }
}
