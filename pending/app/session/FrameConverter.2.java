package app.session;

public interface FrameConverter {
    /**
     * Called with two Planes at once, the earlier one as the first argument.
     */
    void handlePair(Planes previous, Planes latest);
}
