package app.session;

/**
 * Container box of type "trak".
 */
public final class TrackBox extends ContainerBox {
    public TrackBox() {
        // Every instance gets the fixed header type "trak"; there is no other constructor.
        super(new BoxHeader("trak"));
    }
}
