/*
 * Abstract Mp4Box base whose no-argument constructor always hands null to the Mp4Box constructor.
 */
package app.session;

public abstract class AbstractAdapterBase extends Mp4Box {
    protected AbstractAdapterBase() {
        super(null);
    }
}
