package app.session

/** The recording settings the verify response sets (SettingsApplier replaces it with a copy). */
data class RecordingConfig(val videoQuality: Int = 3)
