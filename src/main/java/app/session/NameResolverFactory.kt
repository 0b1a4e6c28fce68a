/*
 * Builds NameResolver instances that look up a canonical name in the capture controller's resume
 * handler nameMap. A missing handler, map or key yields null, and so does any exception during the
 * lookup.
 */
package app.session

object NameResolverFactory {

    fun createResolver(): NameResolver {
        return NameResolver { canonical ->
            resolveName(canonical)
        }
    }

    private fun resolveName(canonical: String): String? = runCatching {
        val sdk = ServiceContainer.getInstance()
        val resumeHandler = sdk.getCaptureController().resumeHandler
        val screenMap = resumeHandler?.nameMap

        screenMap?.get(canonical)
    }.getOrNull()
}
