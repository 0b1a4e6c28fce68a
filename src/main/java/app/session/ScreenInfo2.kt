package app.session

/** The screen a frame was captured on, as the transition tracker records it. */
data class ScreenInfo2(
    val name: String,
    val identityHash: Int,
    val isUserTagged: Boolean,
    val isFragment: Boolean,
    val isMultiView: Boolean,
    val isCompose: Boolean,
    val submissionMode: SubmissionMode,
    val addedAtMs: Long,
    val validAtTap: Boolean,
)
