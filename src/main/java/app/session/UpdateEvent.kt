package app.session

/** A verification outcome or settings change, emitted on the verification events flow. */
sealed class UpdateEvent
