package app.session;

public final class BoxDefaults {
    public static final int defaultValue = 0;

    private BoxDefaults() {
    }
}
