/*
 * Marker interface with no methods for implementers to provide.
 */
package app.session;

public interface Marker4 {

}
