package app.session

/** How scheduling a session's upload ended; callers also name it UploadOutcome. */
sealed class SessionResult
