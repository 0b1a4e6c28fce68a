package app.session

/**
 * A fact of a kind FactStore keeps in one list of its own.
 */
abstract class OtherFact : TelemetryEvent()
