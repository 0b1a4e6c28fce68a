/*
 * Event that records a gesture's optional responsiveness and screen-action JSON.
 */
package app.session

data class GestureScreenActionUpdated(
    val gestureId: Long,
    val responsive: Boolean?,
    val screenActionJson: String?
) : TelemetryEvent()
