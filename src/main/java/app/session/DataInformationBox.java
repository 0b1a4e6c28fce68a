/*
 * Container box whose header carries the type "dinf".
 */
package app.session;

public final class DataInformationBox extends ContainerBox {
    public DataInformationBox() {
        super(new BoxHeader("dinf"));
    }
}
