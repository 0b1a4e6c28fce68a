/*
 * Session transition holding only the ID of the session it concerns.
 */
package app.session

data class StopBarrierSettled(val sessionId: String) : SessionTransition
