/*
 * Singleton marker stored in a coroutine context. fold, get, minusKey and plus all forward to the
 * standard Element default behavior, and only getKey is specific.
 */
package coroutines;

import continuations.CoroutineContext;
import functions.Function2;

// Context element that is its own key; its presence marks a context already prepared by UndispatchedCoroutine.
final class ThreadStateMarker implements CoroutineContext.Element, CoroutineContext.Key {
    public static final ThreadStateMarker INSTANCE = new ThreadStateMarker();

    private ThreadStateMarker() {
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext.Key getKey() {
        // Returning the instance itself is what makes context.get(ThreadStateMarker.INSTANCE) find
        // this element.
        return this;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        // Standard element plus rules apply, so an element under this key in the added context
        // replaces this one.
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }
}
