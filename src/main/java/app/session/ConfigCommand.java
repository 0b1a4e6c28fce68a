package app.session;

public abstract class ConfigCommand {

    /** Drops all short-break timing. */
    public static final class Reset extends ConfigCommand {
        public static final Reset INSTANCE = new Reset();
    }

    /** Clears the paused-for-another-app flag. */
    public static final class ClearPause extends ConfigCommand {
        public static final ClearPause INSTANCE = new ClearPause();
    }
}
