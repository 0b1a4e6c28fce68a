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

/** Why a session start failed (the start's Failure outcome). */
enum class FailureReason {
    VERIFICATION_FAILED, INVALID_CONFIGURATION, USER_OPTED_OUT, NETWORK_ERROR, INTERNAL_ERROR,
    PRECONDITION_FAILED, UNKNOWN
}

/** Why a session start or cancel was skipped. */
enum class SkipReason {
    APP_IN_BACKGROUND, APP_KEY_KILLED, MANUALLY_STOPPED, MULTI_SESSION_DISABLED,
    SESSION_ALREADY_ACTIVE, SESSION_START_REJECTED,
    /** Cancel skips (ConfigLoader.cancelSession): no session to cancel, or it was cancelled already. */
    NO_ACTIVE_SESSION, ALREADY_CANCELLED
}

/** Where a session's cancel stands. */
enum class CancelPhase { IDLE, CANCELLING, CANCELLED, FAILED }
