/*
 * Lazily provides the container's single ActivityInstrumentor. It first reads the field without
 * locking; when that is null, it takes auxiliaryLock, checks again, and builds the instrumentor
 * from the container's services before storing it.
 */
package app.session

internal object ServiceHolder : () -> ActivityInstrumentor {
    override fun invoke(): ActivityInstrumentor {
        val context = ServiceContainer.getInstance()
        // Once the instrumentor is set, callers return here without taking the lock.
        context.activityInstrumentor?.let { return it }
        val lock = context.auxiliaryLock
        lock.lock()
        try {
            // Checked again under the lock so only one instance is created.
            return context.activityInstrumentor ?: ActivityInstrumentor(
                ContextInvoker(context),
                context.getSessionStore(),
                context.getSessionRepository(),
                context.getCaptureController(),
            ).also { context.activityInstrumentor = it }
        } finally {
            // Unlocking in finally releases the lock even if construction throws.
            lock.unlock()
        }
    }
}
