package app.session

/** The session's upload work was scheduled (enqueued, or handed to the direct fallback). */
internal object UploadSuccess2 : SessionResult()
