package app.session

/**
 * System.nanoTime() — monotonic, immune to wall-clock changes,
 * NTP adjustments, DST and timezone changes.
 *
 * Returns Long (nanoseconds since an arbitrary epoch).
 * Values from different calls are directly subtractable for
 * duration measurement.
 */
internal val nanoClock: () -> Long = { System.nanoTime() }
