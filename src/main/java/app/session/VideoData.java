/*
 * Immutable value holding one session video: its ids, file, size, encryption flag and session
 * folder. equals requires exactly this class and compares all six fields, hashCode hashes the same
 * six, so equal objects always share a hash, and toString prints every field.
 */
package app.session;

import java.io.File;
import java.util.Objects;

public final class VideoData {

    public final String localSessionId;
    public final String backendSessionId;
    public final File file;
    public final long fileSize;
    public final boolean encrypted;
    public final File sessionFolder;

    public VideoData(
            String localSessionId,
            String backendSessionId,
            File file,
            long fileSize,
            boolean encrypted,
            File sessionFolder
    ) {
        this.localSessionId = localSessionId;
        this.backendSessionId = backendSessionId;
        this.file = file;
        this.fileSize = fileSize;
        this.encrypted = encrypted;
        this.sessionFolder = sessionFolder;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // The class check uses getClass, so only an exact VideoData can be equal, never a
        // different type with the same values.
        if (o != null && VideoData.class == o.getClass()) {
            VideoData obj = (VideoData)o;
            if (this.fileSize != obj.fileSize) {
                return false;
            } else if (this.encrypted != obj.encrypted) {
                return false;
            } else if (!Objects.equals(this.localSessionId, obj.localSessionId)) {
                return false;
            } else if (!Objects.equals(this.backendSessionId, obj.backendSessionId)) {
                return false;
            } else if (!Objects.equals(this.file, obj.file)) {
                return false;
            } else {
                return Objects.equals(this.sessionFolder, obj.sessionFolder);
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        // The long and boolean are boxed into the array, so the hash covers the same six fields
        // that equals compares.
        return Objects.hash(new Object[]{this.localSessionId, this.backendSessionId, this.file, this.fileSize, this.encrypted, this.sessionFolder});
    }

    public String toString() {
        return "VideoData{localSessionId='" + this.localSessionId + "', backendSessionId='" + this.backendSessionId + "', file=" + this.file + ", fileSize=" + this.fileSize + ", isEncrypted=" + this.encrypted + ", sessionFolder=" + this.sessionFolder + '}';
    }
}
