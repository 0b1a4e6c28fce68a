/*
 * Serializes a box tagged "tcmi": a 32-bit word built from the inherited index, fixed shorts, the
 * foreground and then the background color as three shorts each, and a font name prefixed with its
 * length.
 */
package app.session;

import java.nio.ByteBuffer;

public final class TextMediaInfoBox extends BaseFilter {

    public final short[] foregroundColor;
    public final short[] backgroundColor;

    public TextMediaInfoBox(short[] foregroundColor, short[] backgroundColor) {
        super(new BoxHeader("tcmi"));
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void writePayload(ByteBuffer buf) {
        // Keeps only the low 24 bits with the top byte zero; for example 0x12345678 is written as
        // 0x00345678.
        buf.putInt(index & 0x00FFFFFF);

        buf.putShort((short) 0);
        buf.putShort((short) 0);

        buf.putShort(((short) 12));
        buf.putShort((short) 0);

        // Only the first three entries of each color array are written, so each array needs at
        // least three.
        buf.putShort(foregroundColor[0]);
        buf.putShort(foregroundColor[1]);
        buf.putShort(foregroundColor[2]);

        buf.putShort(backgroundColor[0]);
        buf.putShort(backgroundColor[1]);
        buf.putShort(backgroundColor[2]);

        buf.put((byte) 13); // length of the font name
        // The length byte written above must equal the encoded name's length, so changing the name
        // means changing that byte too.
        buf.put(Fourcc.encode("Lucida Grande"));
    }
}
