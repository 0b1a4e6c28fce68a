/*
 * Abstract Mp4Box subtype whose only constructor passes null to the parent constructor.
 */
package app.session;

public abstract class AbstractMediaBox extends Mp4Box {

    protected AbstractMediaBox() {
        super(null);
    }
}
