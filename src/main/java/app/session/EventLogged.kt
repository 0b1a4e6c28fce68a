package app.session

/**
 * A named telemetry event with its raw session time and optional untyped parameters.
 */
internal data class EventLogged(
  val name: String,
  val rawSessionTimeUs: Long,
  val params: Map<*, *>?,
) : TelemetryEvent()
