/*
 * Appends a FutureDisposeNode wrapping the future to the end of a completion list.
 */
package coroutines;

import java.util.concurrent.Future;

abstract class FutureHandlersKt {
    public static final void disposeOnCompletion(CompletionList completionList, Future future) {
        completionList.addLast(new FutureDisposeNode(future));
    }
}
