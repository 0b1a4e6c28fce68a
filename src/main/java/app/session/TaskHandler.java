/*
 * Marker interface that declares no methods for implementers to supply.
 */
package app.session;

public interface TaskHandler {
}
