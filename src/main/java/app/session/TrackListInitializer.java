package app.session;

/**
 * The registry of sample entry box types that TrackListBox, the sample description box, loads
 * when its class is first used. No sample entry type is registered yet.
 */
public final class TrackListInitializer extends BoxRegistry {
}
