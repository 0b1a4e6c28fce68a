/*
 * Finishes a recording after video post-processing, acting for the EncoderListener that created it
 * with the raw file. onProcessed journals the result as processed, notifies the session and the
 * recording callback, then removes the journal entry. onProcessFailed records failed telemetry for
 * the raw file, keeps or drops its journal entry, and reports the exception to the callback.
 */
package app.session;

import android.content.Context;

import com.uxcam.screenaction.log.Verbose;

import java.io.File;

public final class PostProcessCallback {
    public final EncoderListener encodeListener;
    public final File file;

    public PostProcessCallback(EncoderListener encoderListener, File file) {
        this.encodeListener = encoderListener;
        this.file = file;
    }

    public final void onProcessed(File file) {
        Context context = app.session.BackendSessionStore.getContext();
        if (context != null && this.encodeListener.session.sessionId != null) {
            int videoType = 2;
            // A null file skips the name check and keeps type 2; only a ".zip" name gives type 3.
            if (file != null && file.getName().endsWith(".zip")) {
                videoType = 3;
            }
            String sessionId = this.encodeListener.session.sessionId;
            SessionContext sessionRequest = this.encodeListener.session.sessionRequest;
            SessionRecoveryJournal.record(sessionId, sessionRequest != null ? sessionRequest.getBackendSessionId() : null, file, true, videoType, this.encodeListener.session.sessionConfig.useGl);
        }
        this.encodeListener.session.onVideoProcessed(file, this.encodeListener.session.sessionConfig.useGl);
        com.uxcam.RecordingCallbackHolder callbackHolder = this.encodeListener.session.recordingCallback;
        if (callbackHolder != null) {
            callbackHolder.callback.onVideoReady(file);
        }
        // The entry is removed only after the session and callback have been told, and only when a
        // context exists, matching the check at the top.
        if (context != null) {
            SessionRecoveryJournal.remove(this.encodeListener.session.sessionId);
        }
    }

    public final void onProcessFailed(final Exception exc) {
        Verbose.debugE(() -> {
            return "Video post-processing failed: " + (exc.getMessage() != null ? exc.getMessage() : exc.toString());
        }, Verbose.LogTag.SCREEN_RECORDING);
        // Telemetry reports the original raw file's size and marks the session unsuccessful.
        this.encodeListener.session.telemetry.recordSessionComplete2(this.file.length(), false);
        Context context = app.session.BackendSessionStore.getContext();
        if (context != null) {
            // With the crash_safe_video flag on and a raw file that needs remux, the unprocessed
            // file is journaled as type 1 and stays listed; otherwise the entry is removed.
            if (FeatureFlags.INSTANCE.isEnabled("crash_safe_video") && MediaFileChecks.needsRemux(this.file)) {
                Holder holder = this.encodeListener.session;
                String sessionId = holder.sessionId;
                SessionContext sessionRequest = this.encodeListener.session.sessionRequest;
                SessionRecoveryJournal.record(sessionId, sessionRequest != null ? sessionRequest.getBackendSessionId() : null, this.file, false, 1, this.encodeListener.session.sessionConfig.useGl);
            } else {
                SessionRecoveryJournal.remove(this.encodeListener.session.sessionId);
            }
        }
        com.uxcam.RecordingCallbackHolder callbackHolder = this.encodeListener.session.recordingCallback;
        if (callbackHolder != null) {
            callbackHolder.callback.onVideoFailed(exc);
        }
    }
}
