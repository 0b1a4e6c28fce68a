package app.session;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a finished video for upload as video.zip beside it: the video encrypted with a fresh
 * CipherHelper, and metadata.json with that key and IV. Both are first written into
 * workingDirectory; the caller deletes the source and the working directory afterwards.
 */
public final class VideoEncryptor {
    public final File videoFile;
    public final File workingDirectory;
    public final File intermediateFile;

    public VideoEncryptor(File videoFile) {
        this.videoFile = videoFile;
        this.workingDirectory = new File(videoFile.getParentFile(), "video_encryption");
        this.intermediateFile = new File(workingDirectory, videoFile.getName() + ".aes");
    }

    public void encrypt() throws IOException, JSONException {
        workingDirectory.mkdirs();
        CipherHelper cipher = new CipherHelper();
        try (InputStream in = new FileInputStream(videoFile);
             OutputStream out = cipher.createCipherStream(new FileOutputStream(intermediateFile))) {
            copy(in, out);
        }
        MetadataWriter metadata = new MetadataWriter(workingDirectory, cipher);
        metadata.writeMetadata();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(videoFile.getParentFile(), "video.zip")))) {
            for (File entry : new File[]{intermediateFile, metadata.metadataFile}) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream in = new FileInputStream(entry)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}
