package app.session;

/** Ends a data-class toString with a long value and a closing char. */
final class TimestampToStringHelper {
    private TimestampToStringHelper() {}

    static String appendAndClose(StringBuilder sb, long value, char close) {
        sb.append(value);
        sb.append(close);
        return sb.toString();
    }
}
