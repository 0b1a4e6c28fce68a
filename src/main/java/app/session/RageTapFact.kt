package app.session

/**
 * Marks a recorded gesture as part of a rage tap; FactStore keeps it among its other facts.
 */
data class RageTapFact(val gestureId: Long) : OtherFact()
