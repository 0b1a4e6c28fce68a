/*
 * Serializes an avcC box: profile, compatibility and level bytes, then each SPS and each PPS with
 * a two-byte length prefix and one header byte written before its contents. Mp4Box.write calls
 * writePayload and adds the size and name header around it.
 */
package app.session;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class AvcConfigBox extends Mp4Box {
    public final int profileIdc;
    public final int compatibility;
    public final int levelIdc;
    public List spsList = new ArrayList();
    public final List ppsList;

    public AvcConfigBox(int profileIdc, int levelIdc, List sps, List pps) {
        super(new BoxHeader("avcC"));
        new ArrayList();
        this.profileIdc = profileIdc;
        this.compatibility = 0;
        this.levelIdc = levelIdc;
        this.spsList = sps;
        this.ppsList = pps;
    }

    @Override
    public final void writePayload(ByteBuffer buffer) {
        buffer.put((byte) 1);
        buffer.put((byte) this.profileIdc);
        buffer.put((byte) this.compatibility);
        buffer.put((byte) this.levelIdc);
        buffer.put((byte) -1);
        // 0xE0 sets the top three bits and the SPS count fills the low five, so the count must
        // stay below 32 to keep to its field.
        buffer.put((byte) (0xE0 | this.spsList.size()));
        for (ByteBuffer sps : (List<ByteBuffer>) this.spsList) {
            // The length counts the extra header byte written before the buffer: 20 remaining
            // bytes give 21.
            buffer.putShort((short) (sps.remaining() + 1));
            buffer.put((byte) 0x67);
            Mp4Utils.putBuffer(buffer, sps);
        }
        buffer.put((byte) this.ppsList.size());
        for (ByteBuffer pps : (List<ByteBuffer>) this.ppsList) {
            buffer.putShort((short) (pps.remaining() + 1));
            buffer.put((byte) 0x68);
            Mp4Utils.putBuffer(buffer, pps);
        }
    }
}
