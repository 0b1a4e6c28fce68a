package app.session;

/**
 * Single callback that receives a Holder result.
 */
public interface ResultCallback {
    void onResult(Holder data);
}
