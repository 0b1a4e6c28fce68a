/*
 * Abstract Mp4Box subclass whose constructor always passes a null header upward.
 */
package app.session;

public abstract class BaseMediaBox extends Mp4Box {
    protected BaseMediaBox() {
        super(null);
    }
}
