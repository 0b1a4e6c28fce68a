package app.session;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Const;
import org.jcodec.common.io.BitReader;
import org.jcodec.common.io.VLC;

/**
 * The H.264 CAVLC code tables that ResidualBlockEncoder writes with: the chroma DC coefficient
 * tokens for 4:2:0 and 4:2:2, the luma coefficient tokens by neighbour count, and the run-before
 * tables. They are the tables of org.jcodec's H264Const, rebuilt as HuffmanTree.
 */
public final class HuffmanTables {
    public static final HuffmanTree yuv420Table = fromLibrary(H264Const.coeffTokenChromaDCY420);
    public static final HuffmanTree yuv422Table = fromLibrary(H264Const.coeffTokenChromaDCY422);
    public static final HuffmanTree[] contextTables = fromLibrary(H264Const.CoeffToken);
    public static final HuffmanTree[] levelTables = fromLibrary(H264Const.run);

    private HuffmanTables() {
    }

    private static HuffmanTree[] fromLibrary(VLC[] vlcs) {
        HuffmanTree[] trees = new HuffmanTree[vlcs.length];
        for (int i = 0; i < vlcs.length; i++) {
            trees[i] = vlcs[i] == null ? null : fromLibrary(vlcs[i]);
        }
        return trees;
    }

    // The library table decodes each of its own codes to the symbol it stands for.
    private static HuffmanTree fromLibrary(VLC vlc) {
        int[] codes = vlc.getCodes();
        int[] lengths = vlc.getCodeSizes();
        SampleTableBuilder builder = new SampleTableBuilder();
        for (int i = 0; i < codes.length; i++) {
            int symbol = vlc.readVLC(BitReader.createBitReader(ByteBuffer.allocate(8).putInt(0, codes[i])));
            builder.appendBits(Integer.toBinaryString((codes[i] >>> (32 - lengths[i])) | (1 << lengths[i])).substring(1), symbol);
        }
        return builder.build();
    }
}
