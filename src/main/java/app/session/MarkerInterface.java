/*
 * Empty interface that declares no methods.
 */
package app.session;

public interface MarkerInterface {
}
