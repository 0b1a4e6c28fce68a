package app.session

/**
 * An outcome of a session cancel, published by SessionCancelReporter: requested, succeeded,
 * failed, skipped or already in progress.
 */
sealed class SessionCancelEvent
