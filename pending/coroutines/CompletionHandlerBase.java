/*
 * A linked-list node that is also a callback, with an abstract handler taking a Throwable.
 */
package coroutines;

import coroutineinternals.LinkedListNode;
import functions.Callback;

public abstract class CompletionHandlerBase extends LinkedListNode implements Callback {
    public abstract void onCompletionException(Throwable cause);
}
