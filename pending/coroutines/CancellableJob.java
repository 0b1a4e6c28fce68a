/*
 * A ScrollSnapshot job that can also report whether it is currently cancelling.
 */
package coroutines;

public interface CancellableJob extends ScrollSnapshot {
    boolean isCancelling();
}
