/*
 * Schedules a PixelCopyRequest on a Handler and reports an Integer result to the callback.
 */
package app.capture;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface CaptureScheduler {
    void schedule(PixelCopyRequest pixelCopyRequest, Handler handler, Function1<Integer, Unit> callback);
}
