/*
 * Runs a background ticker that watches the main thread for stalls. Each loop adds the interval to
 * elapsedMs and, only when the previous value was zero, posts tickRunnable to the main looper.
 * After sleeping, a nonzero elapsedMs captures the main thread's stack into lastAnrReport, and the
 * listener gets that report once accumulatedMs exceeds anrThresholdMs.
 */
package app.session

import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.util.Pair
import java.util.concurrent.atomic.AtomicLongFieldUpdater
import com.uxcam.screenaction.log.Verbose
import org.json.JSONArray
import org.json.JSONObject

class AnrWatchdog(
    val intervalMs: Int,
    val anrThresholdMs: Int,
) : Thread() {
    val mainHandler = Handler(Looper.getMainLooper())
    var listener: PairTimestampListener = NO_OP_LISTENER_
    @Volatile var elapsedMs: Long = 0L
    @Volatile var anrReported: Boolean = false
    var lastPostTimeMs: Long = 0L
    var accumulatedMs: Long = 0L
    val tickRunnable = TimerResetTask(this)
    /**
     * The updater works on the field by name, so elapsedMs must stay a volatile Long with that
     * name.
     */
    private val elapsedUpdater = AtomicLongFieldUpdater.newUpdater(AnrWatchdog::class.java, "elapsedMs")
    var running = true

    override fun run() {
        name = "|ANR-Ticker|"
        var interval: Long = intervalMs.toLong()
        while (!isInterrupted && running) {
            var current: Long
            // The loop retries until no other thread has changed elapsedMs between the read and
            // the swap; with intervalMs 500 and a start of 0, elapsedMs becomes 500 and wasZero is
            // true.
            do {
                current = elapsedMs
            } while (!elapsedUpdater.compareAndSet(this, current, current + interval))
            val wasZero = current == 0L
            if (wasZero) {
                lastPostTimeMs = System.currentTimeMillis()
                mainHandler.post(tickRunnable)
            }
            try {
                sleep(interval)
            } catch (e: InterruptedException) {
                // An interrupt during sleep ends the loop and the thread.
                break
            }
            // stall check (runs on every interval tick)
            if (elapsedMs != 0L && !anrReported) {
                // Set first, so that later ticks skip this capture for as long as the flag stays
                // true.
                anrReported = true
                var oirHeader = ""
                var oirThreadList = JSONArray()
                for ((thread, stack) in getAllStackTraces()) {
                    if (thread.name == "main") {
                        val thr = JSONObject().apply {
                            put("title", thread.name)
                            put("state", thread.state)
                            put("backtrace", JSONArray(stack.map { it.toString() }))
                        }
                        // The header is the top stack frame, or empty when the main thread has no
                        // frames.
                        oirHeader = if (stack.isNotEmpty()) stack[0].toString() else ""
                        oirThreadList = JSONArray().put(thr)
                        break
                    }
                }
                lastAnrReport = Pair(oirThreadList, oirHeader)
                Verbose.debugD({ "anr error found:: $lastAnrReport" }, Verbose.LogTag.DEFAULT)

            }
            if (anrThresholdMs < accumulatedMs) {
                // With a debugger attached, the listener is skipped and accumulatedMs keeps its
                // value.
                if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                    anrReported = true
                    continue
                }
                Verbose.debugD({ "anr listener called" }, Verbose.LogTag.DEFAULT)
                listener.onPairTimestamp(lastAnrReport, accumulatedMs)
                interval = intervalMs.toLong()
                anrReported = true
                accumulatedMs = 0L
            }
        }
    }

    companion object {
        val NO_OP_LISTENER_: PairTimestampListener = NoOpPairListener()
        var lastAnrReport: Pair<JSONArray, String>? = null
    }
}
