/*
 * Declares an interface with no members; implementing it adds nothing.
 */
package app.session;

public interface FrameMarker {
}
