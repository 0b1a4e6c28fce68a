package app.session;

public interface RecorderListener {
    void onStart();

    void onStop();

    void onPause();

    void onStateChange(RecorderState state);

    void onFrame(long j);

    void onEncoderReady(EncoderListener listener);
}
