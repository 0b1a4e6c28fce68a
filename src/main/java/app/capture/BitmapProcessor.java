/*
 * Suspending operation that takes a capture request and a Bitmap and delivers its result through
 * the Continuation.
 */
package app.capture;

import android.graphics.Bitmap;

import kotlin.coroutines.Continuation;

public interface BitmapProcessor {
    Object processBitmap(CaptureRequest captureRequest, Bitmap bitmap, Continuation continuation);
}
