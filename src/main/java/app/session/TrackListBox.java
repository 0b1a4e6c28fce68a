/*
 * Sample description ("stsd") container built from versioned child boxes; its payload is a zero
 * reserved word, the child count, then each child written in order by ContainerBox.
 */
package app.session;

import java.nio.ByteBuffer;

public final class TrackListBox extends ContainerBox {
    public static final int RESERVED;

    static {
        RESERVED = 0;
        new TrackListInitializer();
    }

    public TrackListBox(VersionedBox... versionedBoxes) {
        super(new BoxHeader("stsd"));
        for (VersionedBox versionedBox : versionedBoxes) {
            this.children.add(versionedBox);
        }
    }

    @Override // app.session.ContainerBox, app.session.Mp4Box
    public final void writePayload(ByteBuffer byteBuffer) {
        byteBuffer.putInt(RESERVED);
        // The count is read at write time, so children added after construction are included.
        byteBuffer.putInt(this.children.size());
        super.writePayload(byteBuffer);
    }
}
