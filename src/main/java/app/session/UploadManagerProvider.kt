/*
 * Function object returning UploadManager.getInstance() on each invocation, typed as Any.
 */
package app.session

/** Provides [UploadManager.getInstance]. */
internal object UploadManagerProvider : () -> Any {
    override fun invoke(): Any = UploadManager.getInstance()
}
