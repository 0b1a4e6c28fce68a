package app.framelock

import android.view.View

/**
 * One sampling pass of [poller] for [generation]. Invalidates the decors whose
 * tracked state changed (or all of them while armed), stops sampling after
 * repeated idle passes, and reschedules itself while the generation is current.
 */
internal class RearmTask(
    private val poller: FrameSampler,
    private val generation: Int,
) : () -> Unit {
    override fun invoke() {
        // A task from an older generation, or one arriving after sampling stopped, does nothing
        // and does not reschedule. Each stop bumps frameCount to retire pending tasks.
        if (!poller.sampling || generation != poller.frameCount) return
        run pass@{
            val decors = try {
                poller.sample()
            } catch (_: Throwable) {
                // Before any change is reported, a failure stops sampling at once. Afterwards,
                // sampling stops only once dropCount reaches sampleIntervalMs idle passes.
                if (!poller.reported) {
                    poller.sampling = false
                    poller.frameCount++
                    poller.scheduler.cancel()
                    return@pass
                }
                // sampleIntervalMs is used here as a count of consecutive idle passes.
                if (++poller.dropCount >= poller.sampleIntervalMs) {
                    poller.sampling = false
                    poller.frameCount++
                    poller.scheduler.cancel()
                }
                return@pass
            }
            if (decors.isEmpty()) {
                if (!poller.reported) {
                    poller.sampling = false
                    poller.frameCount++
                    poller.scheduler.cancel()
                } else if (++poller.dropCount >= poller.sampleIntervalMs) {
                    poller.sampling = false
                    poller.frameCount++
                    poller.scheduler.cancel()
                }
                return@pass
            }
            // Collect decors whose tracked state differs; while armed, collect all.
            val armed = try { poller.isArmed() } catch (_: Throwable) { false }
            // A decor listed twice is invalidated once, in first-seen order.
            val changed = LinkedHashSet<View>()
            for (decor in decors) {
                val tracked = poller.tracker.entries[decor.id]
                if (tracked == null || tracked.flags != decor.flags || tracked.animationGeneration != decor.animationGeneration) {
                    poller.reported = true
                    changed.add(decor.decor)
                } else if (armed) changed.add(decor.decor)
            }
            if (changed.isEmpty()) {
                if (!poller.reported) {
                    poller.sampling = false
                    poller.frameCount++
                    poller.scheduler.cancel()
                }
                else if (++poller.dropCount >= poller.sampleIntervalMs) {
                    poller.sampling = false
                    poller.frameCount++
                    poller.scheduler.cancel()
                }
                return@pass
            }

            // Any pass that invalidates resets the idle count.
            poller.dropCount = 0
            try {
                if (poller.diagnosticsEnabled()) {
                    synchronized(FrameLockLog) {
                        FrameLockLog.invalidatesRequested++
                        FrameLockLog.armed = true
                    }
                }
                // The diagnostic counters are bumped before this call, even if it then fails.
                poller.invalidate(changed)
            } catch (_: Throwable) {
                // Ignored; sampling continues.
            }
        }
        // Reschedules with the same generation only while it is still current.
        if (poller.sampling && generation == poller.frameCount) {
            poller.scheduler.post(RearmTask(poller, generation))
        }
    }
}
