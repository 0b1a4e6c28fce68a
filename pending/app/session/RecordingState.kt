package app.session

/** The container's recordingState field; its readers use the session store (getSessionStore()). */
class RecordingState
