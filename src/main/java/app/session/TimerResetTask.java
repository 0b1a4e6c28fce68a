/*
 * Resets the watchdog's counters: elapsed goes to zero, the reported flag clears, and accumulated
 * time becomes the milliseconds since its last post.
 */
package app.session;

public final class TimerResetTask implements Runnable {
    public final AnrWatchdog watchdog;

    public TimerResetTask(AnrWatchdog watchdog) {
        this.watchdog = watchdog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.watchdog.setElapsedMs(0L);
        this.watchdog.setAnrReported(false);
        this.watchdog.setAccumulatedMs(System.currentTimeMillis() - this.watchdog.getLastPostTimeMs());
    }
}
