/*
 * Callbacks a recorder exposes for starting, stopping, releasing, encoding frames, stopping at a
 * timestamp and encoder readiness.
 */
package app.session;

public interface RecorderListener {
    void onStart();

    void onStop();

    void onRelease();

    void encodeFrame(FramePacket framePacket);

    void onStopAt(long drawTimestampUs);

    void onEncoderReady(EncoderListener listener);
}
