package app.session;

import app.flow.EventStream;
import app.flow.EventStreams;

public final class EventBuffer {
    /**
     * The stream is created once with the buffer and shared by its users.
     */
    public final EventStream events = EventStreams.create(0, 10, null, 4, null);
}
