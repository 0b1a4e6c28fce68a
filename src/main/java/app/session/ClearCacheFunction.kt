/*
 * Empties OcclusionReporter's view tags and reported views under its lock, after incrementing its
 * shared generation counter.
 */
package app.session

class ClearCacheFunction : Function0<Unit> {

    override fun invoke() {
        OcclusionReporter.generation.incrementAndGet()
        synchronized(OcclusionReporter.lock) {
            OcclusionReporter.viewTags.clear()
            OcclusionReporter.reportedViews.clear()
        }
    }

}
