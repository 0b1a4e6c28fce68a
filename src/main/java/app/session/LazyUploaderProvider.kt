package app.session

/**
 * Returns the owner's uploader, or builds a new one without storing it.
 */
internal class LazyUploaderProvider(private val owner: AuxiliaryFileUploader) : Function0<UploadRouter> {
    /**
     * A router built here is never stored, so each call without an owner uploader builds a new
     * one.
     */
    override fun invoke(): UploadRouter = owner.uploaderProvider ?: run {
        UploadRouter(HttpClientHolder())
    }
}
