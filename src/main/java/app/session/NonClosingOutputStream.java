/*
 * Wraps a ZipOutputStream so that closing the wrapper only flushes it and leaves the zip stream
 * open.
 */
package app.session;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

public final class NonClosingOutputStream extends FilterOutputStream {
    public NonClosingOutputStream(ZipOutputStream zipOutputStream) {
        super(zipOutputStream);
    }

    @Override // java.io.FilterOutputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
        // Flush errors are swallowed, so close never throws.
        try {
            this.out.flush();
        } catch (IOException unused) {
        }
    }

    @Override // java.io.FilterOutputStream, java.io.OutputStream
    public final void write(byte[] buffer, int offset, int length) throws IOException {
        this.out.write(buffer, offset, length);
    }
}
