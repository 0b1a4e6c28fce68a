/*
 * Base for MP4 boxes: subclasses supply writePayload, and write wraps it with a size and fourcc
 * header filled in once the payload length is known. collect walks container children along a path
 * of box names, and toString prints the quoted name through appendName, which subclasses may
 * extend.
 */
package app.session;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public abstract class Mp4Box {
    public final BoxHeader header;

    public Mp4Box(BoxHeader header) {
        this.header = header;
    }

    // Adds to out every box reached by following the names in path; a null name matches any child.
    public static void collect(Mp4Box box, LinkedList path, LinkedList out) {
        if (path.size() > 0) {
            // The head name is removed for the descent and restored afterwards, so siblings see
            // the same path; a non-container box with names left adds nothing.
            String name = (String) path.remove(0);
            if (box instanceof ContainerBox) {
                ContainerBox container = (ContainerBox) box;
                for (Mp4Box child : (LinkedList<Mp4Box>) container.children) {
                    if (name == null || name.equals(child.header.name)) {
                        collect(child, path, out);
                    }
                }
            }
            path.add(0, name);
        } else {
            out.add(box);
        }
    }

    public void appendName(StringBuilder builder) {
        builder.append("'" + this.header.name + "'");
    }

    public final void write(ByteBuffer buffer) {
        ByteBuffer dup = buffer.duplicate();
        int save = Math.min(buffer.remaining(), 8);
        ((Buffer) buffer).position(buffer.position() + save);
        writePayload(buffer);
        BoxHeader header = this.header;
        // The position difference includes the 8 reserved bytes, so 100 payload bytes give a size
        // of 108.
        long payloadSize = (buffer.position() - dup.position()) - 8;
        long limit = 8;
        header.size = payloadSize + limit;
        header = this.header;
        limit = (header.size <= 4294967296L) ? 8 : 16;
        // A size above 2^32 would need the 16-byte header form, so it throws AssertionError here.
        if (limit != 8) {
            throw new AssertionError();
        }

        if (header.size > 4294967296L) {
            dup.putInt(1);
        } else {
            dup.putInt((int) header.size);
        }

        dup.put(Fourcc.toBytes(header.name));
        if (header.size > 4294967296L) {
            dup.putLong(header.size);
        }
    }

    public abstract void writePayload(ByteBuffer buffer);

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        this.appendName(builder);
        return builder.toString();
    }
}
