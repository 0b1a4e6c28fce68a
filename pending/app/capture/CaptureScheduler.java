package app.capture;

import android.os.Handler;

import functions.Callback;

public interface CaptureScheduler {
    /**
     * Schedules a PixelCopyRequest and passes the Handler and Callback along with it to the
     * implementation.
     */
    void schedule(PixelCopyRequest pixelCopyRequest, Handler handler, Callback callback);
}
