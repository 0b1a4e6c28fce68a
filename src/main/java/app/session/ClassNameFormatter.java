/*
 * Appends text and then one character to a builder, returning its whole contents.
 */
package app.session;

public abstract class ClassNameFormatter {
    public static String appendTextAndChar(StringBuilder sb, String value, char character) {
        sb.append(value);
        sb.append(character);
        return sb.toString();
    }
}
