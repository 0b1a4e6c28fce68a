/*
 * Edit list ("elst") box: its payload is a version-and-flags word, the entry count, then three
 * 32-bit fields for each entry.
 */
package app.session;

import java.nio.ByteBuffer;

public final class EditListBox2 extends BaseFilter {

    public final EditListEntry[] entries;

    public EditListBox2(EditListEntry[] entries) {
        super(new BoxHeader("elst"));
        this.entries = entries;
    }

    @Override
    public final void writePayload(ByteBuffer byteBuffer) {
        // Masking with 16777215 keeps the low 24 bits of index and leaves the top byte zero.
        byteBuffer.putInt(this.index & 16777215);
        byteBuffer.putInt(this.entries.length);
        for (EditListEntry entry : this.entries) {
            // The cast keeps only the low 32 bits of segmentDuration.
            byteBuffer.putInt((int) entry.segmentDuration);
            byteBuffer.putInt(entry.mediaTime);
            byteBuffer.putInt(entry.mediaRate);
        }
    }
}
