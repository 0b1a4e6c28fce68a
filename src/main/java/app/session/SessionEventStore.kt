package app.session

/** The registry of session listeners and events ([EventRegistry]). */
interface SessionEventStore
