package app.session;

/**
 * The alias data reference box ("alis", also read for "cios"), beside the url box AbstractBox2.
 */
public abstract class AbstractBox extends BaseFilter {
    public static final int defaultFlags = 0;

    protected AbstractBox() {
        super(null);
    }
}
