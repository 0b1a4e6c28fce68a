/*
 * Wraps a string as a TypedValue of type 1 whose equality ignores case.
 */
package app.session;

public final class TextValue implements TypedValue {
    public final String text;

    public TextValue(String text) {
        this.text = text;
    }

    @Override // app.session.TypedValue
    public final String getValue() {
        return this.text;
    }

    @Override // app.session.TypedValue
    public final int getType() {
        return 1;
    }

    public final boolean equals(Object obj) {
        // Falls back to Object identity when the other object is not a case-insensitive match.
        if (obj instanceof TextValue && ((TextValue) obj).text.equalsIgnoreCase(this.text)) {
            return true;
        }
        return super.equals(obj);
    }

    public final int hashCode() {
        int h = 0;
        // Folds each code point through upper then lower case, so "Abc" and "ABC" hash the same,
        // matching equals.
        for (int i = 0; i < this.text.length(); i += Character.charCount(this.text.codePointAt(i))) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(this.text.codePointAt(i)));
        }
        return h;
    }
}
