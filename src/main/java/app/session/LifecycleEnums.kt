package app.session

/** Initialization phases of a verified session. */
enum class Phase { CONTEXT, ACTIVITY }

/** Why a session is stopped. */
enum class StopReason { MANUAL, BACKGROUND, CANCELLED, CRASH, UNKNOWN }

/** Why a session ends in the Failed state; LifecycleManager lets 0, 3, 4 and 6 restart. */
enum class VerifyFailureCode {
    VERIFICATION_FAILED, INVALID_APP_KEY, USER_OPTED_OUT, NETWORK_ERROR, INTERNAL_ERROR,
    PRECONDITION_FAILED, UNKNOWN
}

/** Why a session is recorded offline. */
enum class OfflineReason { NETWORK_ERROR }

/** Whether the app's process is seen in the foreground. */
enum class AppVisibility { UNKNOWN, FOREGROUND, BACKGROUND }
