package app.session;

public interface StateMarker2 {
}
