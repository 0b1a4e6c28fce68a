/*
 * Capture modes, each fixed with whether it carries a frame marker. Only PIXEL_COPY does.
 */
package app.capture;

public enum CaptureMode {
    PIXEL_COPY(true),
    SURFACE_CONTROL_EXPERIMENTAL(false),
    LEGACY_DRAW(false);

    private final boolean carriesFrameMarker;

    CaptureMode(boolean carriesFrameMarker) {
        this.carriesFrameMarker = carriesFrameMarker;
    }

    public final boolean hasFrameMarker() {
        return this.carriesFrameMarker;
    }
}
