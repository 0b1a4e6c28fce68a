package app.session;

/**
 * Always passes null to the superclass constructor.
 */
public abstract class DefaultNode extends SyncSampleBox {
    protected DefaultNode() {
        super(null);
    }
}
