package app.session

/**
 * Holds a single ApplicationProvider (the context provider), fixed once constructed.
 */
class ContextProviderHolder(
    val contextProvider: ApplicationProvider
)
