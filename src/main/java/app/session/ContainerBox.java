/*
 * Box that owns an ordered list of child boxes. Writing its payload calls each child's own write
 * in list order, so nested containers serialize depth-first, and appendName adds the children's
 * names after the box's own.
 */
package app.session;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public class ContainerBox extends Mp4Box {
    public final LinkedList children;

    public ContainerBox(BoxHeader boxHeader) {
        super(boxHeader);
        this.children = new LinkedList();
        int defaultValue = BoxDefaults.defaultValue;
    }

    @Override // app.session.Mp4Box
    public void appendName(StringBuilder sb) {
        super.appendName(sb);
        sb.append("");
        appendChildList(sb);
        sb.append("");
    }

    @Override // app.session.Mp4Box
    public void writePayload(ByteBuffer byteBuffer) {
        // Children are written back to back with no count or padding; subclasses that need a
        // count, such as TrackListBox, write it before calling this.
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            ((Mp4Box) it.next()).write(byteBuffer);
        }
    }

    public final void appendChildList(StringBuilder sb) {
        StringBuilder sb2 = new StringBuilder();
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            ((Mp4Box) it.next()).appendName(sb2);
            // The separator goes only between children, never after the last one.
            if (it.hasNext()) {
                sb2.append("");
            }
        }
        sb.append(sb2.toString().replaceAll("", ""));
    }
}
