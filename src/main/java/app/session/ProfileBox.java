/*
 * Box named prof that passes its width and height to ClefBox.
 */
package app.session;

public final class ProfileBox extends ClefBox {

    public ProfileBox(int width, int height) {
        super(new BoxHeader("prof"), width, height);
    }
}
