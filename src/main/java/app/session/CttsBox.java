/*
 * Writes a ctts box payload: a four-byte word holding the low 24 bits of the inherited index, the
 * entry count, then one count and offset int pair per entry.
 */
package app.session;

import java.nio.ByteBuffer;

public final class CttsBox extends BaseFilter {
    public final CttsEntry[] entries;

    public CttsBox(CttsEntry[] entries) {
        super(new BoxHeader("ctts"));
        this.entries = entries;
    }

    @Override
    public final void writePayload(ByteBuffer buffer) {
        buffer.putInt(this.index & 0xFFFFFF);
        buffer.putInt(this.entries.length);
        for (int i = 0; i < this.entries.length; ++i) {
            buffer.putInt(this.entries[i].sampleCount);
            buffer.putInt(this.entries[i].sampleOffset);
        }
    }
}
