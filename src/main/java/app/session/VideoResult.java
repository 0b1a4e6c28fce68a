package app.session;

import java.io.File;

/** Outcome of recovering a journaled video: whether it worked, the file to send and whether it is encrypted. */
public final class VideoResult {
    public final boolean success;
    public final File file;
    public final boolean encrypted;

    public VideoResult(boolean success, File file, boolean encrypted) {
        this.success = success;
        this.file = file;
        this.encrypted = encrypted;
    }
}
