package app.session;

public final class SessionStatsHolder {
    public final com.uxcam.datamodel.SessionStats stats = new com.uxcam.datamodel.SessionStats();

    public SessionStatsHolder() {
    }
}
