/*
 * Abstract VersionedBox base whose constructor always passes null to the VersionedBox constructor.
 */
package app.session;

public abstract class DefaultEventBase extends VersionedBox {
    protected DefaultEventBase() {
        super(null);
    }
}
