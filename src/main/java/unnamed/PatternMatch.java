/*
 * Wraps a Matcher with its input and copies the texts of its groups into a list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/** A successful match over input; groups() lists every group's text, the whole match first. */
public final class PatternMatch {
    public final Matcher matcher;
    public final CharSequence input;

    public PatternMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    /** A group that took no part in the match gives an empty string. */
    public List<String> groups() {
        List<String> values = new ArrayList<>(matcher.groupCount() + 1);
        // The matcher must already have matched. For example, (a)(b)? against "a" gives ["a", "a",
        // ""], because the loop also covers group 0.
        for (int i = 0; i <= matcher.groupCount(); i++) {
            String value = matcher.group(i);
            values.add(value == null ? "" : value);
        }
        return values;
    }
}
