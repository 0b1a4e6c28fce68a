package app.session;

/**
 * Marker type of the file tracker; it declares no members.
 */
public interface Marker3 {
}
