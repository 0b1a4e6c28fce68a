/*
 * Post-processes a recorded video file. When MediaFileChecks says it needs remuxing, it remuxes it
 * into a new file, then optionally replaces it with an encrypted video.zip and deletes the
 * intermediate raw file. It then hands the final file to the callback and logs its size. Any
 * exception is reported through SdkEventLogger and passed to the callback's failure method. Jobs
 * from processVideoAsync run on one background thread, one at a time in submission order.
 */
package app.session;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class VideoPostProcessor {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final void processVideo(File sourceFile, EncoderConfig config, PostProcessCallback callback) {
        // First the remux target, then the raw source that is removed once processing is done.
        File scratchFile = null;
        try {
            if (sourceFile != null && MediaFileChecks.needsRemux(sourceFile)) {
                // The remux target is the configured output file, or else a freshly named file
                // beside the source; with no config and no parent directory it stays null.
                if (config != null) {
                    scratchFile = config.outputFile;
                } else {
                    File parentFile = sourceFile.getParentFile();
                    if (parentFile != null) {
                        scratchFile = new File(parentFile, FileNameProvider.getVideoFileName(Boolean.TRUE));
                    }
                }
                File targetFile = H264ToMp4Remuxer.remux(sourceFile, scratchFile);
                if (targetFile == null || !targetFile.exists()) {
                    throw new IOException("Remux failed");
                }
                // After a successful remux the roles swap: processing continues with the remuxed
                // file, and the original source becomes the scratch file deleted below.
                scratchFile = sourceFile;
                sourceFile = targetFile;
            }
            // A null sourceFile reaching here with useGl set throws, and the catch turns that into
            // a failure callback.
            if (config != null && config.useGl && sourceFile.exists()) {
                sourceFile = encryptVideo(sourceFile);
            }
            if (scratchFile != null && scratchFile.exists()) {
                scratchFile.delete();
            }
            if (callback != null) {
                callback.onProcessed(sourceFile);
            }
            HashMap map = new HashMap();
            String event = "[ #event# ]".replace("#event#", "Video Post-Processing Complete");
            map.put("site_of_error", "VideoPostProcessor::process()");
            map.put("encrypted", String.valueOf(config != null && config.useGl));
            map.put("final_file_size", String.valueOf(sourceFile.length()));
            UxLogger.logInfo(event, map);
        } catch (Exception e2) {
            SdkEventLogger errorReport = new SdkEventLogger().event("VideoPostProcessor::process()");
            errorReport.put("reason", e2.getMessage());
            errorReport.send(1);
            if (callback != null) {
                callback.onProcessFailed(e2);
            }
        }
    }

    /**
     * Encrypts the file, deletes both the input and the encryptor's working directory, and returns
     * video.zip in the input's parent directory.
     */
    public static File encryptVideo(File file) throws IOException, JSONException {
        VideoEncryptor videoEncryptor = new VideoEncryptor(file);
        videoEncryptor.encrypt();
        app.session.BackendSessionStore.deleteRecursively(file);
        app.session.BackendSessionStore.deleteRecursively(videoEncryptor.workingDirectory);
        HashMap hashMap = new HashMap();
        String event = "[ #event# ]".replace("#event#", "Video Encryption Complete");
        hashMap.put("site_of_error", "VideoPostProcessor::processEncryption()");
        UxLogger.logInfo(event, hashMap);
        return new File(file.getParentFile(), "video.zip");
    }

    public final void processVideoAsync(File inputFile, EncoderConfig config, PostProcessCallback callback) {
        this.executor.submit(() -> {
            processVideo(inputFile, config, callback);
        });
    }
}
