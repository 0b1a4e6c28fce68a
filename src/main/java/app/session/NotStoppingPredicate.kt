/*
 * Suspend predicate that is true for every lifecycle state except Stopping.
 */
package app.session

class NotStoppingPredicate : suspend (LifecycleState) -> Boolean {
    override suspend fun invoke(subject: LifecycleState): Boolean {
        return subject !is Stopping
    }
}
