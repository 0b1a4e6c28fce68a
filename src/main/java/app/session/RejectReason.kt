package app.session

/** Why the timeline did not accept a screen tag. */
enum class RejectReason { BLANK_NAME, TIMELINE_REJECTED }
