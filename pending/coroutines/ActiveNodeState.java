/*
 * Stateless singleton PendingState whose only behavior is printing Active.
 */
package coroutines;

final class ActiveNodeState implements PendingState {
    public static final ActiveNodeState INSTANCE = new ActiveNodeState();

    private ActiveNodeState() {
    }

    public String toString() {
        return "Active";
    }
}
