package app.session

/**
 * Why a session is cancelled; [code] is the number posted as reasonForCancellation and kept in the
 * cancel registry (SessionCoordinator records ALREADY_IN_BACKGROUND there as 4,
 * CrashHandler DATA_FILTER as 6).
 */
enum class CancelReason(val code: Int) { API_CALL(1), DATA_FILTER(6), TECH_FAULT(3), ALREADY_IN_BACKGROUND(4) }
