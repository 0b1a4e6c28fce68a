/*
 * Stateless LifecycleStartResult singleton, shared through INSTANCE and printed as
 * "AlreadyQueued".
 */
package app.session;

public final class AlreadyQueuedState extends LifecycleStartResult {
    public static final AlreadyQueuedState INSTANCE = new AlreadyQueuedState();

    @Override
    public String toString() {
        return "AlreadyQueued";
    }
}
