package app.session;

import app.async.ResumeHandle;

/**
 * Holds a FrameState that callers can reset, read and replace.
 */
public interface FrameSource {
    void reset();

    FrameState getState();

    void setState(FrameState state);

    Object awaitUpdate(ResumeHandle handle);
}
