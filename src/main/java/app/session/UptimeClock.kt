/*
 * A function object that returns milliseconds since boot, not counting deep sleep, by delegating
 * to SystemClock.uptimeMillis.
 */
package app.session

import android.os.SystemClock

internal object UptimeClock : () -> Long by SystemClock::uptimeMillis
