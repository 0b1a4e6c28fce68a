/*
 * Returns the owner's scanner, or builds a fresh scanner with a no-op strategy on each call when
 * none is set.
 */
package app.session

class FallbackProvider(
    private val owner: SessionInfoProvider
) : Function0<StorageStatsScanner> {
    override fun invoke(): StorageStatsScanner {
        return this.owner.config ?: StorageStatsScanner(NoOpStrategy())
    }
}
