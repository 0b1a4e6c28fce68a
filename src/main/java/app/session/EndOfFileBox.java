/*
 * A ClefBox with the same payload but an enof header type.
 */
package app.session;

public final class EndOfFileBox extends ClefBox {
    public EndOfFileBox(int width, int height) {
        super(new BoxHeader("enof"), width, height);
    }
}
