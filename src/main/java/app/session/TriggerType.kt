package app.session

/** How a screen tag came about. */
enum class TriggerType { ACTIVITY_MANUAL }
