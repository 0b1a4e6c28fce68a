/*
 * Start decision that carries the StartLease given to the caller.
 */
package app.session

internal data class Granted(val lease: StartLease) : ServiceStartDecision()
