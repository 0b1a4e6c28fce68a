package app.session

/**
 * Used as a suspend predicate, although it never actually suspends.
 */
class ActiveStateContinuation : suspend (AppVisibility) -> Boolean {
    // Any observed visibility counts; only UNKNOWN is rejected.
    override suspend fun invoke(state: AppVisibility): Boolean {
        return state != AppVisibility.UNKNOWN
    }
}
