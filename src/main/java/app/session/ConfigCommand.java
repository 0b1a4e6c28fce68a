package app.session;

public abstract class ConfigCommand {
}
