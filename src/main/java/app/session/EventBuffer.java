/*
 * Holds an event shared flow with no replay and ten buffered slots; emitters suspend once all ten
 * are taken.
 */
package app.session;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

public final class EventBuffer {
    public final MutableSharedFlow<Object> events = SharedFlowKt.MutableSharedFlow(0, 10, BufferOverflow.SUSPEND);
}
