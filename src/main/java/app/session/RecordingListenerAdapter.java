/*
 * Routes upload results back to a ModularFileUploader: a failure goes to the uploader's static
 * handleCallback, while success removes the uploader's file from its file tracker.
 */
package app.session;

public final class RecordingListenerAdapter implements FileUploadListener {
    public final ModularFileUploader recorder;

    public RecordingListenerAdapter(ModularFileUploader modularFileUploader) {
        this.recorder = modularFileUploader;
    }

    @Override // app.session.FileUploadListener
    public final void onPayload(FailureResponse failure) {
        ModularFileUploader.handleCallback(this.recorder, failure);
    }

    @Override // app.session.FileUploadListener
    public final void onSignal(UploadSuccess response) {
        this.recorder.getFileTracker().removePath(this.recorder.getFile());
    }
}
