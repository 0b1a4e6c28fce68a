/*
 * Abstract subclass of Mp4Box whose constructor passes null upward.
 */
package app.session;

public abstract class AbstractRecorder extends Mp4Box {

    protected AbstractRecorder() {
        super(null);
    }
}
