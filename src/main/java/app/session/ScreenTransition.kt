package app.session

/**
 * A screen-to-screen navigation transition.
 */
data class ScreenTransition(
    val contextId: Long,
    val screenName: String,
    val rawSessionTimeUs: Long,
    val isUserTagged: Boolean,
    val tagger: String?,
    val occlusion: OcclusionDescriptor?,
    val ignoreGesture: Boolean,
    val occlusionAliases: List<String>
) : TelemetryEvent()
