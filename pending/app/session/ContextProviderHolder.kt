package app.session

/**
 * Holds a single ContextProvider, fixed once constructed.
 */
class ContextProviderHolder(
    val contextProvider: ContextProvider
)
