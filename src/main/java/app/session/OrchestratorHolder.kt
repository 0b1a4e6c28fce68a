/*
 * Implements StateListener and holds a provider that looks up the upload manager on each call,
 * plus a coroutine scope for background work.
 */
package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal class OrchestratorHolder : StateListener {

    /**
     * UploadManagerProvider reads UploadManager.getInstance() on each call, not once at construction.
     */
    private val orchestratorProvider: () -> Any = UploadManagerProvider

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings, and
     * Dispatchers.IO runs them off the main thread.
     */
    private val asyncScope: CoroutineScope = CoroutineScope(
        SupervisorJob() +
        Dispatchers.IO
    )

    companion object {
        private val TAG: String = OrchestratorHolder::class.java.simpleName
    }
}
