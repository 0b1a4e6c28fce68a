/*
 * Abstract box whose constructor always hands BaseFilter a null header.
 */
package app.session;

public abstract class AbstractBox2 extends BaseFilter {
    protected AbstractBox2() {
        super(null);
    }
}
