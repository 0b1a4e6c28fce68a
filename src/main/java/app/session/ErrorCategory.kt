package app.session

/** Why a file upload failed. */
enum class ErrorCategory {
    CONFIG,
    NETWORK,
    SERVER,
    CLIENT,
    VALIDATION,
    UNKNOWN,
    SKIPPED
}
