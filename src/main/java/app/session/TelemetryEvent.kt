package app.session

/**
 * A fact recorded during a session; FactStore.addFact files each kind in its own list.
 */
abstract class TelemetryEvent
