package com.uxcam;

import java.io.File;

/** Holds the callback told when a session's video file is ready, or that it failed. */
public final class RecordingCallbackHolder {
    public final Callback callback;

    public RecordingCallbackHolder(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onVideoReady(File file);

        void onVideoFailed(Exception e);
    }
}
