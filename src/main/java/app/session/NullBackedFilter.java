/*
 * Abstract `Mp4Box` base whose instances are always constructed with a null box header.
 */
package app.session;

public abstract class NullBackedFilter extends Mp4Box {
    protected NullBackedFilter() {
        super(null);
    }
}
