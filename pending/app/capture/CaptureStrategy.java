package app.capture;

import continuations.Continuation;

public interface CaptureStrategy {
    Object captureFrame(CaptureRequest captureRequest, Continuation continuation);

    Object captureFrameOrNull(CaptureRequest captureRequest, Continuation continuation);

    /**
     * Builds the occlusion snapshot for a request. Unlike the capture methods, it takes no
     * Continuation.
     */
    OcclusionSnapshot prepareRequest(CaptureRequest captureRequest);
}
