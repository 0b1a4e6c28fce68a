/*
 * Serializes a box whose header type is clef and whose payload is an inherited index followed by
 * the stored width and height. The second constructor lets subclasses supply their own header
 * while keeping the same payload.
 */
package app.session;

import java.nio.ByteBuffer;

public class ClefBox extends BaseFilter {
    public final float width;
    public final float height;

    public ClefBox(int width, int height) {
        super(new BoxHeader("clef"));
        this.width = width;
        this.height = height;
    }

    @Override
    public final void writePayload(ByteBuffer buffer) {
        // Only the low 24 bits of the index are written.
        buffer.putInt(this.index & 16777215);
        // Dimensions as 16.16 fixed point
        buffer.putInt((int) (this.width * 65536.0f));
        buffer.putInt((int) (this.height * 65536.0f));
    }

    public ClefBox(BoxHeader header, int width, int height) {
        super(header);
        this.width = width;
        this.height = height;
    }
}
