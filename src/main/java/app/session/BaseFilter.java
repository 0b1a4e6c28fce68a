/*
 * Abstract `Mp4Box` subtype that adds a public, mutable `index` field.
 */
package app.session;

public abstract class BaseFilter extends Mp4Box {
    public int index;

    public BaseFilter(BoxHeader boxHeader) {
        super(boxHeader);
    }
}
