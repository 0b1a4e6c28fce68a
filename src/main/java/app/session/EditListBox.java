/*
 * Serialises an MP4 edit-list ("elst") box: a version/flags word, the entry count, then three
 * 32-bit words per entry, so 8 + 12n payload bytes, which makes 32 for two entries.
 */
package app.session;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class EditListBox extends BaseFilter {
    public final List edits;

    public EditListBox(ArrayList edits) {
        super(new BoxHeader("elst"));
        this.edits = edits;
    }

    @Override
    public final void appendName(StringBuilder name) {
        super.appendName(name);
        name.append(": ");
        FieldFormatter.appendField(this, name, "edits");
    }

    @Override
    public final void writePayload(ByteBuffer buffer) {

        // Top byte is version 0, and the flags are the low 24 bits of index.
        buffer.putInt(index & 0xFFFFFF);


        buffer.putInt(edits.size());


        for (Iterator itr = edits.iterator(); itr.hasNext(); ) {
            // Every element must be an EditListEntry or this cast throws.
            EditListEntry value = (EditListEntry) itr.next();


            // Narrowing to int keeps only the low 32 bits.
            buffer.putInt((int) value.segmentDuration);


            buffer.putInt((int) value.mediaTime);


            // 65536 is a rate of 1.0 in 16.16 fixed point.
            buffer.putInt((int) ((float) 65536));
        }
    }
}
