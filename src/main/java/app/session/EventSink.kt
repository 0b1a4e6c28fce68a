package app.session

/**
 * Receives session facts; FactStore is the sink.
 */
interface EventSink {
    fun addFact(fact: TelemetryEvent)
}
