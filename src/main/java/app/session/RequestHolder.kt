/*
 * Mutable wrapper that carries a pending start request as a session transition.
 */
package app.session

internal class RequestHolder(var request: PendingStartRequest) : SessionTransition
