package app.session

/** Why a verify call failed (callers also name it ErrorCode). */
enum class ErrorKind {
    UNAUTHORIZED,
    RATE_LIMITED,
    SERVER_ERROR,
    NETWORK_ERROR,
    PRECONDITION_FAILED,
    INVALID_RESPONSE,
    INVALID_APP_KEY,
    UNKNOWN,
    UNKNOWN_ERROR,
}
