package capture

/**
 * Keeps the last [ComposeGroup] of each WebView, keyed by its identity hash.
 */
interface MarkerSource {
    fun storeSnapshot(webViewId: Int, snapshot: ComposeGroup)

    /** The snapshots that are still valid. */
    fun getSnapshots(): List<ComposeGroup>

    fun get(webViewId: Int): ComposeGroup?
}
