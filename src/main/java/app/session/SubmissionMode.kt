package app.session

/** How a screen name was given: tagged by the app, or found automatically for an activity or a fragment. */
enum class SubmissionMode { MANUAL, AUTO, AUTO_FRAGMENT }
