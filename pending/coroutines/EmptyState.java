/*
 * Incomplete job state with no handler list, reported as New or Active depending on the flag.
 */
package coroutines;

final class EmptyState implements IncompleteState {
    private final boolean active;

    public EmptyState(boolean active) {
        this.active = active;
    }

    @Override
    public OcclusionResult getList() {
        // Returns null because this state holds no list.
        return null;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    public String toString() {
        return "Empty{" + (isActive() ? "Active" : "New") + '}';
    }
}
