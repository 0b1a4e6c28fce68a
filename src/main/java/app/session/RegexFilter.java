/*
 * Compiles each regex once, case-insensitively; an invalid pattern makes the constructor throw
 * PatternSyntaxException.
 */
package app.session;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class RegexFilter {
    public final List labels;
    public final ArrayList patterns;
    public RegexFilter(List regexes, List labels) {
        this.labels = labels;
        this.patterns = new ArrayList();
        for (Object s : regexes) {
            this.patterns.add(Pattern.compile((String) s, Pattern.CASE_INSENSITIVE));
        }
    }
}
