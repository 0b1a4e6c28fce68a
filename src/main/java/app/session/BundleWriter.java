/*
 * Packs a video file, a metadata file and an optional extra file into a zip named bundle.zip in
 * the given directory. writeBundle builds the archive under bundle.zip.tmp beside the target and
 * syncs it. It then renames the temporary file into place, or copies it over and deletes it if the
 * rename fails. addEntry is the shared helper that streams one file into the open archive.
 */
package app.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BundleWriter {
    public final File videoFile;
    public final File extraFile;
    public final File metadataFile;
    public final File bundleFile;

    public BundleWriter(File dir, File video, File extra, File metadata) {
        this.videoFile = video;
        this.extraFile = extra;
        this.metadataFile = metadata;
        this.bundleFile = new File(dir, "bundle.zip");
    }

    /**
     * Copies one file into the archive in 16 KB chunks until read returns -1. Entry names keep
     * only the file name, so two inputs with the same name make putNextEntry throw a ZipException.
     */
    public static void addEntry(ZipOutputStream zos, File file) throws IOException {
        zos.putNextEntry(new ZipEntry(file.getName()));
        byte[] buffer = new byte[16384];
        try (FileInputStream in = new FileInputStream(file)) {
            while (true) {
                int n = in.read(buffer, 0, buffer.length);
                if (n == -1) {
                    break;
                }
                zos.write(buffer, 0, n);
            }
        }
        // The entry must be closed before the next putNextEntry starts a new one.
        zos.closeEntry();
    }

    public final void writeBundle() throws IOException {
        // The temporary file sits in the same directory as the bundle, so the rename below stays
        // within one directory.
        File tmp = new File(bundleFile.getParentFile(), bundleFile.getName() + ".tmp");

        try (FileOutputStream fos = new FileOutputStream(tmp);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // Archive order is video, then metadata, then the extra file when one is set.
            addEntry(zos, videoFile);
            addEntry(zos, metadataFile);
            if (this.extraFile != null) {
                addEntry(zos, this.extraFile);
            }
            // Flushing pushes buffered compressed bytes into the file stream before the descriptor
            // is synced.
            zos.flush();
            try {
                // Sync failures are swallowed so the bundle is still produced where syncing is
                // unsupported.
                fos.getFD().sync();
            } catch (Throwable ignored) {
            }
        }

        // Fall back to copying when the temporary file cannot be renamed into place
        if (!tmp.renameTo(bundleFile)) {
            try (FileInputStream in = new FileInputStream(tmp);
                 FileOutputStream out = new FileOutputStream(bundleFile)) {
                byte[] buf = new byte[16384];
                while (true) {
                    int n = in.read(buf);
                    if (n == -1) break;
                    out.write(buf, 0, n);
                }
                out.flush();
                try {
                    out.getFD().sync();
                } catch (Throwable ignored) {
                }
            }
            // The temporary file is deleted only on the copy path; a successful rename has already
            // removed it under its old name.
            tmp.delete();
        }
    }
}
