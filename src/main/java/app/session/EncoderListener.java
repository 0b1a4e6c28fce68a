/*
 * Receives the encoder's outcome for the session held in a Holder. On success it records
 * telemetry, logs an info event with the backend and file size, journals the raw file for recovery
 * when a context and session id exist, then hands the file to the video processor with a
 * PostProcessCallback. On failure it drops the journal entry and either ends the session and
 * reports no video, or passes the error to the session's handler.
 */
package app.session;

import java.io.File;
import java.util.HashMap;

public final class EncoderListener {
    public final Holder session;

    public EncoderListener(Holder holder) {
        this.session = holder;
    }

    public final void onEncodingComplete(File file) {
        this.session.telemetry.recordSessionComplete2(file.length(), true);
        final HashMap hashMap = new HashMap();
        String event = "[ #event# ]".replace("#event#", "Video Encoding Complete");
        hashMap.put("site_of_error", "ScreenVideoController::EncoderListenerImpl::encodingComplete()");
        hashMap.put("backend", this.session.backend.name());
        hashMap.put("file_size", String.valueOf(file.length()));
        UxLogger.logInfo(event, hashMap);
        if (app.session.BackendSessionStore.getContext() != null && this.session.sessionId != null) {
            // needsRemux true gives type 1, otherwise 2; PostProcessCallback later re-records the
            // entry as processed with type 2 or 3.
            int videoType = !MediaFileChecks.needsRemux(file) ? 2 : 1;
            String sessionId = this.session.sessionId;
            SessionContext sessionRequest = this.session.sessionRequest;
            SessionRecoveryJournal.record(sessionId, sessionRequest != null ? sessionRequest.getBackendSessionId() : null, file, false, videoType, this.session.sessionConfig.useGl);
        }
        this.session.videoProcessor.processVideoAsync(file, this.session.sessionConfig, new PostProcessCallback(this, file));
    }

    public final void onEncodingFailed(final Exception exc) {
        if (app.session.BackendSessionStore.getContext() != null) {
            SessionRecoveryJournal.remove(this.session.sessionId);
        }
        // A session that is already finishing ends with the error and the callback receives a null
        // file, instead of going through handleEncodingError.
        if (this.session.finishing) {
            this.session.finishWithError(exc);
            com.uxcam.RecordingCallbackHolder callbackHolder = this.session.recordingCallback;
            if (callbackHolder != null) {
                callbackHolder.callback.onVideoReady(null);
                return;
            }
            return;
        }
        this.session.handleEncodingError(exc);
    }
}
