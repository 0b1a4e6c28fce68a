package app.session

/**
 * Container for all events and screens collected during a session.
 *
 * @property duration duration of the session.
 * @property interactionCount number of interaction events during the session.
 * @property isCrashed true if the session ended with a crash.
 * @property events all recorded session events.
 * @property screens all recorded screens.
 */
data class SessionContext2(
    val duration: Int,
    val interactionCount: Int,
    val isCrashed: Boolean,
    val events: Set<String>,
    val screens: Set<String>
)
