/*
 * Abstract Mp4Box subclass whose protected constructor passes null to the superclass.
 */
package app.session;

public abstract class SessionTaskBase extends Mp4Box{

    protected SessionTaskBase() {
        super(null);
    }

}
