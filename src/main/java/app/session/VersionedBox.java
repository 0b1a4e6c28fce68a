/*
 * Container box whose version is always 1; writePayload2 writes only the children through
 * ContainerBox, skipping any subclass override of writePayload.
 */
package app.session;

import java.nio.ByteBuffer;

public abstract class VersionedBox extends ContainerBox {
    public final short version;

    public VersionedBox(BoxHeader boxHeader) {
        super(boxHeader);
        this.version = (short) 1;
    }

    public final void writePayload2(ByteBuffer byteBuffer) {
        super.writePayload(byteBuffer);
    }
}
