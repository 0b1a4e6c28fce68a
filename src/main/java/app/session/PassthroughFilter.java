package app.session;

public final class PassthroughFilter extends AbstractMarker3 {
    /**
     * Single shared instance; the class is final, so no subtypes exist.
     */
    public static final PassthroughFilter instance = new PassthroughFilter();
}
