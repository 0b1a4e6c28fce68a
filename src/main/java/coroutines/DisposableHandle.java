/*
 * Handle with a single dispose operation. FutureDisposableHandle implements it by cancelling a
 * Future.
 */
package coroutines;

public interface DisposableHandle {
    void dispose();
}
