/*
 * Callable object. Each invoke fetches the shared UploadManager instance afresh and calls reset on
 * it.
 */
package app.session

/**
 * Resets the [UploadManager].
 */
object ShutdownAction : () -> Unit {
    override fun invoke() {
        UploadManager.getInstance().reset()
    }
}
