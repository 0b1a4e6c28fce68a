package app.session

/**
 * How a screen tag was asked for: by the app, by an activity resume, or by a fragment resume.
 */
enum class SubmissionMode { MANUAL, AUTO, AUTO_FRAGMENT }
