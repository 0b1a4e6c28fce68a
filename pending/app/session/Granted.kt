package app.session

/**
 * Equality and hashCode come from lease alone.
 */
data class Granted(val lease: ServiceLease) : AbstractMarker()
