package app.session;

import com.uxcam.screenaction.log.Verbose;

import app.session.BackendSessionStore;
import app.session.FileNameProvider;

import java.io.File;

public abstract class SessionRecoveryUtils {

    /**
     * Recover a single unfinished session: remux if needed and re-encrypt if required.
     *
     * @param entry     The journal entry for the unfinished session
     * @param videoFile The video file to send
     * @return {@link VideoResult} with the file to send, or a failed result
     */
    public static VideoResult recoverSession(JournalEntry entry, File videoFile) {
        // A checkpoint of 0 counts as 2, so only checkpoint 1 remuxes and only checkpoint 3 starts
        // as encrypted; 0 and 2 give neither.
        boolean needRemux = (entry.videoType == 0 ? 2 : entry.videoType) == 1;
        boolean shouldEncrypt = (entry.videoType == 0 ? 2 : entry.videoType) == 3;

        File finalVideoFile = videoFile;

        // Step 1: Remux if needed
        if (needRemux) {
            finalVideoFile = remuxAndReplace(entry, videoFile);
            if (finalVideoFile == null) {
                // A failed remux stops recovery here; remuxAndReplace has not deleted the original
                // in that case.
                return new VideoResult(false, null, false);
            }
        }

        // Step 2: Re-encrypt if needed (plain video file that needs encryption)
        if (!shouldEncrypt && entry.videoTargetEncrypted && (!entry.videoCompleted || needRemux)) {
            VideoResult videoResult = reencryptRecoveredVideo(finalVideoFile, entry.localSessionId);
            if (!videoResult.success) {
                return videoResult;
            }
            finalVideoFile = videoResult.file;
            // Takes the flag from the result instead of assuming true.
            shouldEncrypt = videoResult.encrypted;
        }

        // Safety check: Verify metadata matches the actual file
        boolean isActuallyEncrypted = finalVideoFile.getName().endsWith(".zip");
        if (shouldEncrypt != isActuallyEncrypted) {
            String msg = "[CRASH-RECOVERY] BUG: isEncrypted=" + shouldEncrypt +
                    " but file is " + finalVideoFile.getName() +
                    " for session " + entry.localSessionId + ". Trusting actual file on disk.";
            Verbose.debugE(() -> msg, Verbose.LogTag.SESSION_UPLOAD);
            // On a mismatch the file on disk wins over the computed flag.
            shouldEncrypt = isActuallyEncrypted;
        }

        return new VideoResult(true, finalVideoFile, shouldEncrypt);
    }

    /**
     * Remux a recovered video file and record the result in the journal.
     *
     * @param entry     The journal entry to update
     * @param videoFile The recovered video file
     * @return The remuxed file, or null if remux failed
     */
    public static File remuxAndReplace(JournalEntry entry, File videoFile) {
        File parentFile = videoFile.getParentFile();
        // A file with no parent directory passes a null output path to the remuxer.
        File outputFile = H264ToMp4Remuxer.remux(videoFile,
                parentFile == null ? null : new File(parentFile, FileNameProvider.getVideoFileName(Boolean.TRUE)));

        if (outputFile != null && outputFile.exists()) {
            // The source is deleted only once the remuxed output exists, so a failed remux leaves
            // it in place.
            videoFile.delete();

            // Update journal with remuxed file
            SessionRecoveryJournal.record(entry.localSessionId, entry.backendSessionId,
                    outputFile, false,
                    2, entry.videoTargetEncrypted);

            return outputFile;
        }

        Verbose.debugW(() -> remuxFailureMessage(entry), Verbose.LogTag.SESSION_UPLOAD);

        return null;
    }

    /**
     * Re-encrypt a recovered video file.
     *
     * @param videoFile   The video file to encrypt (must exist)
     * @param sessionUuid Used for logging
     * @return {@link VideoResult} with encrypted file, or a failed result if encryption failed
     */
    public static VideoResult reencryptRecoveredVideo(File videoFile, String sessionUuid) {
        try {
            VideoEncryptor videoEncryptor = new VideoEncryptor(videoFile);
            videoEncryptor.encrypt();
            // Both inputs are deleted before the output is checked, so a missing video.zip leaves
            // no video file for this session.
            SessionUploadCleaner.deleteFile(videoFile);
            SessionUploadCleaner.deleteFile(videoEncryptor.intermediateFile);

            // Output is looked up as video.zip in the source's directory; an empty file counts as
            // failure.
            File encryptedFile = new File(videoFile.getParentFile(), "video.zip");
            if (encryptedFile.exists() && encryptedFile.length() != 0) {
                Verbose.debugI(() -> "[CRASH-RECOVERY] Re-encrypted video for crashed session: " +
                        sessionUuid + " path=" + encryptedFile.getAbsolutePath() +
                        " size=" + encryptedFile.length(), Verbose.LogTag.SESSION_UPLOAD);
                return new VideoResult(true, encryptedFile, true);
            } else {
                Verbose.debugW(() -> "[CRASH-RECOVERY] Encrypted file missing after recovery for session: " + sessionUuid, Verbose.LogTag.SESSION_UPLOAD);
                return new VideoResult(false, null, false);
            }
        } catch (Exception | OutOfMemoryError e) {
            Verbose.debugE(() -> e.getMessage() + "[CRASH-RECOVERY] Failed to encrypt recovered video for session: " + sessionUuid, Verbose.LogTag.SESSION_UPLOAD);
            return new VideoResult(false, null, false);
        }
    }

    /**
     * Encrypt a raw video file.
     *
     * @param videoFile The raw video file
     * @return The encrypted .zip file, or null if encryption failed
     */
    public static File encryptRawVideo(File videoFile) {
        // Missing or empty inputs return null without touching the disk.
        if (!videoFile.exists() || videoFile.length() == 0) {
            return null;
        }

        try {
            VideoEncryptor encryptor = new VideoEncryptor(videoFile);
            encryptor.encrypt();
            // Clean up the source and intermediate files
            SessionUploadCleaner.deleteFile(videoFile);
            SessionUploadCleaner.deleteFile(encryptor.intermediateFile);

            File encryptedFile = new File(videoFile.getParentFile(), "video.zip");
            if (encryptedFile.exists() && encryptedFile.length() != 0) {
                Verbose.debugI(() -> "[VIDEO-RECOVERY] Encrypted raw video: " + videoFile.getName() + " → " + encryptedFile.getName() + " size=" + encryptedFile.length(), Verbose.LogTag.SESSION_UPLOAD);
                return encryptedFile;
            } else {
                Verbose.debugW(() -> "[VIDEO-RECOVERY] Encrypted file missing after encrypting " + videoFile.getName(), Verbose.LogTag.SESSION_UPLOAD);
                return null;
            }
        } catch (Exception | OutOfMemoryError e) {
            Verbose.debugE(() -> e.getMessage() + "[VIDEO-RECOVERY] Failed to encrypt video: " + videoFile.getName(), Verbose.LogTag.SESSION_UPLOAD);
            return null;
        }
    }

    public static String remuxFailureMessage(JournalEntry entry) {
        return "[CRASH-RECOVERY] Remux failed for session: " + entry.localSessionId;
    }
}
