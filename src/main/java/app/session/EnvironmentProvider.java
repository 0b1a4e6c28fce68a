package app.session;

public interface EnvironmentProvider {
}
