package app.session

/**
 * What asked for a session start: a manual start (ManualTagRequest), the app start (IdleState)
 * or an internal validation (InternalValidationRequest).
 */
abstract class Trigger
