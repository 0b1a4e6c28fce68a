/*
 * Abstract Mp4Box base that passes null to the superclass constructor.
 */
package app.session;

public abstract class DefaultNode extends Mp4Box {
    protected DefaultNode() {
        super(null);
    }
}
