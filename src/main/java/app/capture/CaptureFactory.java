/*
 * Builds an OcclusionRootSnapshot from a capture request and root data.
 */
package app.capture;

import roots.RootData;

public interface CaptureFactory {
    OcclusionRootSnapshot create(CaptureRequest captureRequest, RootData rootData);
}
