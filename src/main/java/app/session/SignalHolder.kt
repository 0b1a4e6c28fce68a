/*
 * Wraps a list of readiness signals as one value to pass around.
 */
package app.session

internal class SignalHolder(
    val signals: List<Readiness>,
)
