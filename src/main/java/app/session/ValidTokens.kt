/*
 * Wraps a VerificationSuccess as a BaseRecord; equality comes from that result.
 */
package app.session

data class ValidTokens(val result: VerificationSuccess) : BaseRecord()
