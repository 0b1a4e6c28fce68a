/*
 * Supplies a new FileTracker on every call; no instance is shared.
 */
package app.session

private object RenderStateFactory : () -> FileTracker {
    override fun invoke(): FileTracker = FileTracker()
}
