/*
 * Holds the process-wide dispatcher singletons: the default scheduler, the blocking I/O dispatcher
 * and an unconfined one. It also gives access to the main dispatcher kept by MainDispatcherHolder.
 */
package coroutines;

import coroutineinternals.MainDispatcherHolder;
import scheduling.BlockingIoDispatcher;
import scheduling.DefaultSchedulerDispatcher;

public final class CoroutineDispatchers {
    private static final WebViewSource defaultDispatcher = DefaultSchedulerDispatcher.INSTANCE;
    private static final WebViewSource unconfinedDispatcher = UnconfinedDispatcher.INSTANCE;
    private static final WebViewSource ioDispatcher = BlockingIoDispatcher.INSTANCE;
    public static final CoroutineDispatchers INSTANCE = new CoroutineDispatchers();

    private CoroutineDispatchers() {
    }

    public static final WebViewSource getDefaultDispatcher() {
        return defaultDispatcher;
    }

    public static final WebViewSource getIoDispatcher() {
        return ioDispatcher;
    }

    public static final MainCoroutineDispatcher getMainDispatcher() {
        // This is read on each call rather than cached, so it returns whatever
        // MainDispatcherHolder holds at that moment.
        return MainDispatcherHolder.dispatcher;
    }
}
