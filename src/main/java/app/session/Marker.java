/*
 * Empty interface with no methods.
 */
package app.session;

public interface Marker {
}
