/*
 * Holds a current FramePacket that can be reset, read, replaced, or awaited by suspending until an
 * update.
 */
package app.session;

import kotlin.coroutines.Continuation;

public interface FrameSource {
    void reset();

    FramePacket getState();

    void setState(FramePacket state);

    Object awaitUpdate(Continuation<? super FramePacket> handle);
}
