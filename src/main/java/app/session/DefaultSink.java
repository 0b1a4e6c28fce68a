package app.session;

/**
 * Adds nothing to AbstractMarker3; use the shared instance rather than constructing more.
 */
public final class DefaultSink extends AbstractMarker3 {
  /** The singleton instance. */
  public static final DefaultSink instance = new DefaultSink();
}
