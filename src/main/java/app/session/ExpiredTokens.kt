/*
 * BaseRecord subtype that carries a single reason string as its data.
 */
package app.session

data class ExpiredTokens(val reason: String) : BaseRecord()
