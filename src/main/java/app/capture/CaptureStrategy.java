/*
 * Two suspending capture calls, one whose name allows a null result, plus a non-suspending
 * prepareRequest that returns an OcclusionSnapshot.
 */
package app.capture;

import kotlin.coroutines.Continuation;

public interface CaptureStrategy {
    Object captureFrame(CaptureRequest captureRequest, Continuation continuation);

    Object captureFrameOrNull(CaptureRequest captureRequest, Continuation continuation);

    OcclusionSnapshot prepareRequest(CaptureRequest captureRequest);
}
