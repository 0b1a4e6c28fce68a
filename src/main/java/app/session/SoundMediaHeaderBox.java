/*
 * Writes an MP4 sound media header ("smhd") payload: the version/flags word, a zero balance and a
 * zero reserved short, eight bytes in all.
 */
package app.session;

import java.nio.ByteBuffer;

public final class SoundMediaHeaderBox extends BaseFilter {

    public SoundMediaHeaderBox() {
        super(new BoxHeader("smhd"));
    }

    @Override
    public final void writePayload(ByteBuffer buffer) {
        buffer.putInt(this.index & 0xFFFFFF);
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
    }
}
