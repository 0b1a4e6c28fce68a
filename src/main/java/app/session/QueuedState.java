/*
 * Stateless LifecycleStartResult singleton, shared through INSTANCE and printed as "Queued".
 */
package app.session;

public final class QueuedState extends LifecycleStartResult {
    public static final QueuedState INSTANCE = new QueuedState();

    @Override
    public String toString() {
        return "Queued";
    }
}
