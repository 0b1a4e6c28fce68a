/*
 * Box whose payload is a flags word, the major brand, one compatible brand, a fixed "appl" code,
 * two zero ints and a final four-character code, each brand converted by Fourcc.
 */
package app.session;

import java.nio.ByteBuffer;

public final class FileTypeBox extends BaseFilter {
    public final String majorBrand;
    public final String compatibleBrand;

    public FileTypeBox(String majorBrand, String compatibleBrand) {
        super(new BoxHeader(""));
        this.majorBrand = majorBrand;
        this.compatibleBrand = compatibleBrand;
    }

    @Override
    public final void writePayload(ByteBuffer byteBuffer) {
        // Same 24-bit mask as the other full boxes, so the top byte is always zero.
        byteBuffer.putInt(this.index & 16777215);
        byteBuffer.put(Fourcc.toBytes(this.majorBrand));
        byteBuffer.put(Fourcc.toBytes(this.compatibleBrand));
        byteBuffer.put(Fourcc.toBytes("appl"));
        byteBuffer.putInt(0);
        byteBuffer.putInt(0);
        byteBuffer.put(Fourcc.toBytes(""));
    }
}
